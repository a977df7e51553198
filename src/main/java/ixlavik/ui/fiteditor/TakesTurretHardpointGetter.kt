/*
 * Function object that tells whether a module type uses a turret hardpoint.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleType

internal object TakesTurretHardpointGetter: (ModuleType) -> Boolean {
    override fun invoke(moduleType: ModuleType): Boolean = moduleType.takesTurretHardpoint
}
