/*
 * Predicate that reports whether the game data identifies the given module type as a warp
 * scrambler.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isWarpScrambler

object CommonEffectSourcesWarpScramblerRange : (EveData, ModuleType) -> Boolean {
    override fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean {
        return eveData.isWarpScrambler(moduleType)
    }
}
