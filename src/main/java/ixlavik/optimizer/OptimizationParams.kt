package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ShipType

/**
 * The choices of the optimizer window: the goal, the module pool, and what may change in each slot.
 */
data class OptimizationParams(
    val shipType: ShipType,
    val scoreFunction: ScoreFunction,
    val allowedModules: AllowedModules,
    val allowedSlotChanges: Map<ModuleSlot, AllowedSlotChange>,
) {
    /**
     * Variations may be any module of the pool; new modules only those worth trying for the goal.
     */
    fun toOptimizationConfig(eveData: EveData): OptimizationConfig {
        // Both module lists come from this one pool.
        val modules = allowedModules.modules(eveData, shipType)
        return OptimizationConfig(
            score = scoreFunction,
            fittableModules = modules,
            fittableNewModules = modules.filter { scoreFunction.isWorthTrying(eveData, it) },
            allowedSlotChanges = allowedSlotChanges.toList(),
        )
    }
}
