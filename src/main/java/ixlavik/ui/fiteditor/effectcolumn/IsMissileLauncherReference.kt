package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isMissileLauncher
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference to isMissileLauncher(EveData, ModuleType); invoke forwards both arguments
 * unchanged.
 */
internal object IsMissileLauncherReference :
    FunctionReferenceImpl(2, Class.forName("eve.data.typeid.ModuleIdentificationKt"), "isMissileLauncher", "isMissileLauncher(Leve/data/EveData;Leve/data/ModuleType;)Z", 1) {
    operator fun invoke(p1: EveData, p2: ModuleType): Boolean {
        return isMissileLauncher(p1, p2)
    }
}
