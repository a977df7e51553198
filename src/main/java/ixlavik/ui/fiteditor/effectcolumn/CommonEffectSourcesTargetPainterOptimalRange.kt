/*
 * Predicate that is true when the game data classes the given module type as a target painter.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isTargetPainter

object CommonEffectSourcesTargetPainterOptimalRange : (EveData, ModuleType) -> Boolean {
    override fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean {
        return eveData.isTargetPainter(moduleType)
    }
}
