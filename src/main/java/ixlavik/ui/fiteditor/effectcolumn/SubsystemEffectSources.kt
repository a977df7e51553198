/*
 * Holds composable selectors, each mapping a Subsystem to one of its AttributeProperty values and
 * adding no logic of its own. Being stateless, they can be invoked in any order.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

/**
 * Selectors for the subsystem attributes shown in the effect column.
 */
internal object SubsystemEffectSources {

    val CPU_OUTPUT_PCT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.cpuOutputPercentageBonus
    }

    val CPU_OUTPUT_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.cpuOutputFlatBonus
    }

    val CAPACITOR_CAPACITY_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.capacitorCapacityFlatBonus
    }

    /**
     * The only selector yielding AttributeProperty<Int>; every other selector here yields Double,
     * so code reading it must handle an integer property.
     */
    val MAX_LOCKED_TARGET_BONUS: @Composable (Subsystem) -> AttributeProperty<Int> = {
        it.maxLockedTargetsBonus
    }

    val ARMOR_HITPOINTS_FLAT_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.armorHpFlatBonus
    }

    /**
     * The constant's name and the property it reads differ, so when renaming either, check that
     * the other still matches.
     */
    val CLOAK_REACTIVATION_DELAY: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.covertOpsAndReconOpsCloakModuleDelay
    }

    val CARGO_CAPACITY_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.cargoCapacityAdd
    }

    val DRONE_BANDWIDTH_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.droneBandwidthBonus
    }

    val DRONE_CAPACITY_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.droneCapacityBonus
    }

    val COMMAND_BURST_RANGE_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.commandBurstRange
    }

    /**
     * Reads shipBonusRole2, whose name does not match this constant's.
     */
    val INTERDICTION_NULLIFIER_DURATION_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.shipBonusRole2
    }

    /**
     * Reads agilityBonusAdd, whose name does not match this constant's.
     */
    val INERTIA_MODIFIER_PENALTY: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.agilityBonusAdd
    }

    val MAX_TARGETING_RANGE_BONUS: @Composable (Subsystem) -> AttributeProperty<Double> = {
        it.maxTargetRangeBonus
    }
}
