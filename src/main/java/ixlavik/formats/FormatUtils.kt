/*
 * Chooses the starting state and extra attributes for modules created while importing a fit.
 */
package ixlavik.formats

import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.storage.ExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.utils.shouldNotAutoActivate

fun ModuleType.importedState(isOffline: Boolean = false): Module.State {
    return when {
        // The rig check comes first, so a rig stays online even when the caller marks it offline.
        this.slotType == ModuleSlotType.RIG -> Module.State.ONLINE
        isOffline -> Module.State.OFFLINE
        // Activable modules start active unless shouldNotAutoActivate excludes them; every other
        // module is only onlined.
        this.isActivable && !shouldNotAutoActivate(this) -> Module.State.ACTIVE
        else -> Module.State.ONLINE
    }
}

fun ModuleType.importedExtraAttributes(): List<ExtraAttribute<Module>> {
    val attributes = IxlavikContext.eveData.attributes
    return buildList {
        // A module with spool-up cycles imports at maximum spool-up; any other module gets an
        // empty list.
        if (this@importedExtraAttributes.hasAttribute(attributes.spoolupCycles)) {
            add(SpoolupCyclesExtraAttribute.MAX)
        }
    }
}
