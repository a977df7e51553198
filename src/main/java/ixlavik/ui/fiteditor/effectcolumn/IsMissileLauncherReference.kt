/*
 * Wraps the top-level isMissileLauncher function as a two-argument function reference object; its
 * declaring class is looked up by name when the object initializes.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isMissileLauncher
import kotlin.jvm.internal.FunctionReferenceImpl

internal object IsMissileLauncherReference :
    FunctionReferenceImpl(2, Class.forName("eve.data.typeid.ModuleIdentificationKt"), "isMissileLauncher", "isMissileLauncher(Leve/data/EveData;Leve/data/ModuleType;)Z", 1) {
    /**
     * Forwards both arguments unchanged and returns the function's result.
     */
    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isMissileLauncher(eveData, moduleType)
    }
}
