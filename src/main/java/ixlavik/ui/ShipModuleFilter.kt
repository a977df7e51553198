/*
 * Acts as a predicate that keeps only the module types the given ship says it can fit.
 */
package ixlavik.ui

import eve.data.ModuleType
import ixlavik.fitting.Ship

internal class ShipModuleFilter(private val ship: Ship) : Function1<ModuleType, Boolean> {
    override fun invoke(moduleType: ModuleType) = ship.canFit(moduleType)
}
