/*
 * Builds graph panes that plot, against distance, the combined effect of attacking fits' modules
 * (and optionally drones) on chosen target fits, or on an unresisted target when none is chosen.
 * Each public pane hands RemoteEffectGraphPane three things: a filter for which modules or drones
 * count, a value formatter, and a function turning modules, drone groups, distance and target into
 * one number. Percentage effects go through PercentageEffectGraphPane, which keeps only hostile
 * items and applies stackedPercentageEffect with the target's resistance, or 1.0 without a target.
 * Drone and nosferatus toggles are MutableState settings shared with the rest of the app.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import eve.data.Attribute
import eve.data.Attributes
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentageWithPrecisionAtMost

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.ElectronicWarfare
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.effectAtDistance
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedText

/**
 * A pane of the effect of fits' modules (and drones, when [includeDrones] holds true) on target fits, by
 * distance. Without targets the effect is drawn as on a target without resistances.
 */
@Composable
private fun RemoteEffectGraphPane(
    initialFitHandle: FitHandle?,
    includeDrones: MutableState<Boolean>?,
    hasEffect: (ModuleOrDrone<*>) -> Boolean,
    valueFormatter: (Double) -> String,
    extraOptions: @Composable () -> Unit = { },
    effect: (modules: List<Module>, droneGroups: List<DroneGroup>, distance: Double, target: GraphFit?) -> Double,
) {
    // Attackers start with the fit from initialFitHandle when one is given, while targets start
    // empty; both lists are saved across recompositions.
    val attackers = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    val targets = rememberSaveableListOfGraphSources<GraphFit>()

    // With no targets the graph gets a single null target, so the effect lambda runs with target =
    // null and every resistance or effectiveness falls back to 1.0. computationFactory ignores its
    // first three arguments and only captures the target.
    GraphPaneScaffold(
        graph = { modifier ->
            CumulativeRemoteEffectsGraph(
                sources = attackers,
                targets = targets.ifEmpty { listOf(null) },
                hasAttribute = hasEffect,
                droneHasAttribute = hasEffect,
                includeDrones = includeDrones?.value == true,
                computationFactory = { _, _, _, target ->
                    CumulativeEffectComputation { modules, droneGroups, distance -> effect(modules, droneGroups, distance, target) }
                },
                valueFormatter = valueFormatter,
                maxValueFactor = 1.1,
                modifier = modifier,
            )
        },
        paramsEditor = { modifier ->
            Row(
                modifier,
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start),
                verticalAlignment = Alignment.Top,
            ) {
                AttackersAndTargetsLists(attackers, targets, targets)
                // The options column is as wide as its widest option and aligned to the bottom, so
                // the checkboxes sit at the foot of the row.
                Column(Modifier.width(IntrinsicSize.Max).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                    extraOptions()
                    // Panes passing null here, like missile disruption, show no drone checkbox,
                    // and the graph gets includeDrones = false because null?.value == true is
                    // false.
                    if (includeDrones != null)
                        CheckboxedText("Include drones", includeDrones, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}

/**
 * Whether the module or drone is meant for hostile targets (for [hostile]) or friendly ones.
 */
private fun ModuleOrDrone<*>.isFor(hostile: Boolean) =
    if (hostile) IxlavikContext.eveData.isOffensive(type) else IxlavikContext.eveData.isAssistive(type)

/**
 * The value of the given attribute, or 0 if the module or drone doesn't have it.
 */
private fun ModuleOrDrone<*>.valueOf(attribute: Attributes.() -> Attribute<Double>) =
    propertyOrNull(attributes.attribute())?.doubleValue ?: 0.0

/**
 * Sums shield, armor and structure repair per second, skipping the null ones, so an item that
 * repairs nothing yields 0 and fails the repairs pane's > 0 filter.
 */
private fun ModuleOrDrone<*>.hpRepairedPerSecond(): Double = when (this) {
    is Module -> listOfNotNull(shieldHpBoostedPerSecond, armorHpRepairedPerSecond, structureHpRepairedPerSecond).sum()
    is DroneGroup -> listOfNotNull(shieldHpRepairedPerSecond, armorHpRepairedPerSecond, structureHpRepairedPerSecond).sum()
}

/**
 * For a module, energy neutralized per cycle is turned into a per-second rate. When
 * includeNosferatus holds and the module is offensive, its transferred energy per second is added;
 * missing values count as 0. Drone groups report a per-second value directly and ignore the flag.
 * Example: 10/s neutralized plus 3/s transferred gives 13/s.
 */
private fun ModuleOrDrone<*>.energyNeutralizedPerSecond(includeNosferatus: Boolean): Double = when (this) {
    is Module -> (perSecond(energyNeutralized?.doubleValue) ?: 0.0) +
        (if (includeNosferatus && isFor(hostile = true)) perSecond(energyTransferred?.doubleValue) ?: 0.0 else 0.0)
    is DroneGroup -> energyNeutralizedPerSecond ?: 0.0
}

/**
 * Shows fractions as percentages with at most one decimal; shared by the percentage panes and
 * missile disruption.
 */
private val percentageFormatter = { value: Double -> value.fractionAsPercentageWithPrecisionAtMost(1) }

/**
 * A pane of a hostile effect that changes a value of the target by a stacking penalized percentage
 * ([percentage]), resisted by the target's [resistance]; [effect] turns the product of the changes
 * into the value drawn.
 */
@Composable
private fun PercentageEffectGraphPane(
    initialFitHandle: FitHandle?,
    includeDrones: MutableState<Boolean>,
    resistance: ElectronicWarfare.() -> Double,
    hasEffect: (ModuleOrDrone<*>) -> Boolean,
    percentage: (ModuleOrDrone<*>) -> Double,
    effect: (product: Double) -> Double = { 1 - it },
) = RemoteEffectGraphPane(
    initialFitHandle, includeDrones,
    hasEffect = { it.isFor(hostile = true) && hasEffect(it) },
    valueFormatter = percentageFormatter,
) { modules, droneGroups, distance, target ->
    effect(stackedPercentageEffect(modules, droneGroups, distance, target?.fit?.electronicWarfare?.resistance() ?: 1.0, percentage))
}

/**
 * Modules' repair is scaled by distance through effectAtDistance, while drone repair is added
 * unscaled. The sum is multiplied by the target's remoteRepairEffectiveness, or 1.0 without a
 * target. Example: 100 HP/s from modules plus 50 from drones on a target with 0.5 gives 75 HP/s.
 */
@Composable
fun RemoteRepairsGraphPane(initialFitHandle: FitHandle?) = RemoteEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeRepairBots,
    hasEffect = { it.isFor(hostile = false) && (it.hpRepairedPerSecond() > 0) },
    valueFormatter = { it.asHitpointsPerSecond() },
) { modules, droneGroups, distance, target ->
    (modules.sumOf { it.effectAtDistance(distance) { it.hpRepairedPerSecond() } } + droneGroups.sumOf { it.hpRepairedPerSecond() }) *
        (target?.fit?.ship?.remoteRepairEffectiveness?.doubleValue ?: 1.0)
}

@Composable
fun EnergyNeutralizationGraphPane(initialFitHandle: FitHandle?) {
    val settings = IxlavikContext.settings.graphs.neutralization
    // The flag is read once in composition, so the hasEffect filter and the effect lambda use the
    // same value, and toggling the checkbox recomposes the pane with the new one.
    val includeNosferatus = settings.includeNosferatus.value
    // The neutralized total is multiplied by the target's energyNeutralizationResistance, which is
    // 1.0 when there is no target.
    RemoteEffectGraphPane(
        initialFitHandle, settings.includeDrones,
        hasEffect = { it.isFor(hostile = true) && (it.energyNeutralizedPerSecond(includeNosferatus) > 0) },
        valueFormatter = { it.asCapacitorEnergyPerSecond() },
        extraOptions = { CheckboxedText("Include nosferatus", settings.includeNosferatus, modifier = Modifier.fillMaxWidth()) },
    ) { modules, droneGroups, distance, target ->
        (modules.sumOf { it.effectAtDistance(distance) { it.energyNeutralizedPerSecond(includeNosferatus) } } +
            droneGroups.sumOf { it.energyNeutralizedPerSecond(includeNosferatus) }) *
            (target?.fit?.electronicWarfare?.energyNeutralizationResistance?.doubleValue ?: 1.0)
    }
}

/**
 * Webs carry a negative speedFactor, so only negative values pass. The default effect 1 - product
 * turns a remaining speed fraction of 0.4 into a drawn 60% reduction.
 */
@Composable
fun WebificationGraphPane(initialFitHandle: FitHandle?) = PercentageEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeWebDrones,
    resistance = { stasisWebifierResistance.doubleValue },
    hasEffect = { it.valueOf { speedFactor } < 0 },
    percentage = { it.valueOf { speedFactor } },
)

/**
 * Same shape as webs, using maxTargetRangeBonus and the target's sensor dampener resistance.
 */
@Composable
fun TargetingRangeDampeningGraphPane(initialFitHandle: FitHandle?) = PercentageEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeTargetingRangeDampeningDrones,
    resistance = { sensorDampenerResistance.doubleValue },
    hasEffect = { it.valueOf { maxTargetRangeBonus } < 0 },
    percentage = { it.valueOf { maxTargetRangeBonus } },
)

/**
 * Shares sensorDampenerResistance with the targeting range pane, but stacks scanResolutionBonus
 * instead.
 */
@Composable
fun ScanResolutionDampeningGraphPane(initialFitHandle: FitHandle?) = PercentageEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeScanResolutionDampeningDrones,
    resistance = { sensorDampenerResistance.doubleValue },
    hasEffect = { it.valueOf { scanResolutionBonus } < 0 },
    percentage = { it.valueOf { scanResolutionBonus } },
)

/**
 * The reduction of the targets' turrets' optimal range.
 */
@Composable
fun TurretRangeDisruptionGraphPane(initialFitHandle: FitHandle?) = PercentageEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeTurretRangeDisruptingDrones,
    resistance = { weaponDisruptionResistance.doubleValue },
    hasEffect = { it.valueOf { maxRangeBonus } < 0 },
    percentage = { it.valueOf { maxRangeBonus } },
)

/**
 * The reduction of the targets' missiles' range (velocity times flight time). Missiles are not
 * disrupted by drones.
 */
@Composable
fun MissileRangeDisruptionGraphPane(initialFitHandle: FitHandle?) = RemoteEffectGraphPane(
    initialFitHandle, includeDrones = null,
    hasEffect = { it.isFor(hostile = true) && (it.valueOf { missileVelocityBonus } < 0) },
    valueFormatter = percentageFormatter,
) { modules, droneGroups, distance, target ->
    val resistance = target?.fit?.electronicWarfare?.weaponDisruptionResistance?.doubleValue ?: 1.0
    // Range is velocity times flight time, so the remaining fraction is the product of the two
    // stacked factors, and 1 minus it is the drawn reduction. Both calls use the same resistance.
    // Example: factors 0.8 and 0.9 give 0.72, drawn as a 28% reduction.
    1 - stackedPercentageEffect(modules, droneGroups, distance, resistance) { it.valueOf { missileVelocityBonus } } *
        stackedPercentageEffect(modules, droneGroups, distance, resistance) { it.valueOf { explosionDelayBonus } }
}

/**
 * Painters raise signature radius, so only positive bonuses pass and the effect is product - 1.
 * Example: a product of 1.3 is drawn as a 30% increase.
 */
@Composable
fun TargetPaintingGraphPane(initialFitHandle: FitHandle?) = PercentageEffectGraphPane(
    initialFitHandle, IxlavikContext.settings.graphs.includeTargetPaintingDrones,
    resistance = { targetPainterResistance.doubleValue },
    hasEffect = { it.valueOf { signatureRadiusBonus } > 0 },
    percentage = { it.valueOf { signatureRadiusBonus } },
    effect = { it - 1 },
)
