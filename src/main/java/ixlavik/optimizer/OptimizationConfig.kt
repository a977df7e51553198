/*
 * Holds optimizer settings: a score function, candidate modules grouped by slot type, and the
 * allowed slot changes. The secondary constructor turns flat module collections into per-slot-type
 * groups, and reduceToShip produces a copy limited to modules a given ship can fit.
 */
package ixlavik.optimizer

import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.utils.ValueByEnum
import eve.data.utils.groupByEnum
import eve.data.utils.mapValues

/**
 * If no separate list of new modules is given, the new-module map is the very same map as the
 * fittable one.
 */
class OptimizationConfig(
        val score: ScoreFunction,
        val fittableModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>>,
        val fittableNewModulesBySlotType: ValueByEnum<ModuleSlotType, List<ModuleType>> = fittableModulesBySlotType,
        val allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>
) {
    constructor(
            score: ScoreFunction,
            fittableModules: Collection<ModuleType>,
            fittableNewModules: Collection<ModuleType> = fittableModules,
            allowedSlotChanges: List<Pair<ModuleSlot, AllowedSlotChange>>
    ) : this(
            score,
            fittableModules.groupByEnum { it.slotType },
            fittableNewModules.groupByEnum { it.slotType },
            allowedSlotChanges
    )

    /**
     * Built once from the fittable lists at construction, for membership checks by slot type; the
     * new-module lists are not included.
     */
    val fittableModuleSetsBySlot: ValueByEnum<ModuleSlotType, Set<ModuleType>> =
            fittableModulesBySlotType.mapValues { it.toSet() }

    /**
     * Only the module lists are filtered; score and allowedSlotChanges carry over unchanged, and
     * the new instance rebuilds its sets from the filtered lists.
     */
    fun reduceToShip(shipType: ShipType): OptimizationConfig =
            OptimizationConfig(score,
                    fittableModulesBySlotType.mapValues { it.filter(shipType::canFit) },
                    fittableNewModulesBySlotType.mapValues { it.filter(shipType::canFit) },
                    allowedSlotChanges)
}
