package ixlavik.ui

import eve.data.ChargeType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MaterialType

// Orders cargo items by category: charges, materials, implants, then everything else
internal val CargoItemTypeComparator = compareBy<EveItemType> {
    // The first matching branch wins; same-category types tie, keeping a stable sort's order.
    when (it) {
        is ChargeType -> 0
        is MaterialType -> 1
        is ImplantType -> 2
        else -> 3
    }
}
