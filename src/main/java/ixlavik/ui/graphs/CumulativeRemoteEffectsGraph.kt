package ixlavik.ui.graphs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import compose.widgets.GraphLine
import compose.widgets.GridScope

import eve.data.asDistance

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.effectAtDistance

/**
 * The combined effect of a source's modules and drones on one target, by distance.
 */
fun interface CumulativeEffectComputation {
    /** The effect of [modules] and [droneGroups] at [distance] (m); drones out of control range are not passed. */
    fun valueAt(modules: List<Module>, droneGroups: List<DroneGroup>, distance: Double): Double
}

/**
 * Whether the lines take the colors and names of the targets rather than of the sources: when one
 * source faces several targets.
 */
fun useTargetLineParams(sourceCount: Int, targetCount: Int) = (sourceCount == 1) && (targetCount > 1)

/**
 * Used for the distance axis when no module or included drone reaches past 0 m, so the axis never
 * shrinks to an empty range.
 */
private const val DefaultMaxDistance = 50_000.0

/**
 * Draws, over distance, a line for each pair of [sources] and [targets], of what the
 * computation made by [computationFactory] gives for the source's active modules that [hasAttribute]
 * and (when [includeDrones]) its active drones that [droneHasAttribute]. The distance axis reaches a
 * bit past where any of these modules reach ([moduleReach]) or the drones can be controlled; the value
 * axis goes up to [maxValueFactor] times the largest value.
 */
@Composable
fun <T : GraphSource?> CumulativeRemoteEffectsGraph(
    sources: List<GraphFit>,
    targets: List<T>,
    hasAttribute: (Module) -> Boolean,
    droneHasAttribute: (DroneGroup) -> Boolean,
    includeDrones: Boolean,
    computationFactory: (modules: List<Module>, droneGroups: List<DroneGroup>, source: GraphFit, target: T) -> CumulativeEffectComputation,
    valueFormatter: (Double) -> String,
    maxValueFactor: Double,
    modifier: Modifier,
    moduleReach: (Module) -> Double = { (it.optimalRange?.doubleValue ?: 0.0) + 3 * (it.falloffRange?.doubleValue ?: 0.0) },
) {
    val useTargetParams = useTargetLineParams(sources.size, targets.size)
    // This grows as a side effect of the flatMap below, so it is complete only once lines is
    // built. xRange must stay after that.
    var maxDistance = 0.0
    val lines = sources.flatMap { source ->
        val fit = source.fit
        val modules = fit.modules.all.filter { it.state >= Module.State.ACTIVE && hasAttribute(it) }
        val droneGroups = if (includeDrones) fit.drones.active.filter(droneHasAttribute) else emptyList()
        // This is read once per source. Each line drops the drones at distances past it, which is
        // why the computation receives the drone list on every call.
        val droneControlRange = fit.drones.controlRange.doubleValue
        // An empty module list counts as 0 m. The control range counts only when some drones are
        // included, so a fit without matching drones doesn't stretch the axis.
        maxDistance = maxOf(maxDistance, modules.maxOfOrNull(moduleReach) ?: 0.0, if (droneGroups.isEmpty()) 0.0 else droneControlRange)
        targets.map { target ->
            val computation = computationFactory(modules, droneGroups, source, target)
            // T may be nullable. A null target falls back on the source's name and style even when
            // target parameters are in use.
            val lineSource = if (useTargetParams && (target != null)) target else source
            GraphLine(
                name = lineSource.name,
                function = { distance ->
                    computation.valueAt(modules, if (distance <= droneControlRange) droneGroups else emptyList(), distance)
                },
                lineThickness = 2f,
                lineStyle = lineSource.lineStyle,
            )
        }
    }
    // The axis runs 10% past the farthest reach: a 20,000 m reach gives an axis to 22,000 m.
    val xRange = 0.0..(maxDistance.takeIf { it > 0 }?.times(1.1) ?: DefaultMaxDistance)
    // Samples 101 evenly spaced distances per line, every 220 m on a 22,000 m axis, so a peak
    // between samples can be missed. With no lines the maximum is 0.
    val maxValue = lines.maxOfOrNull { line -> (0..100).maxOf { line.function(xRange.endInclusive * it / 100) } } ?: 0.0
    // A zero or negative maximum falls back to a value axis of 0 to 1.
    BasicGraph(
        modifier = modifier,
        xRange = xRange,
        yRange = 0.0..((maxValue * maxValueFactor).takeIf { it > 0 } ?: 1.0),
        xValueFormatter = { it.asDistance(true) },
        yValueFormatter = valueFormatter,
        lines = lines,
    )
}

/**
 * The lists of the attacking fits and of their targets. Only one of them may hold more than one
 * entry, so that each line is of one attacker on one target.
 */
@Composable
fun <T : GraphSource> RowScope.AttackersAndTargetsLists(
    attackers: MutableList<GraphFit>,
    targets: List<T>,
    mutableTargets: MutableList<in GraphFit>,
    targetInfoColumnWidths: List<Dp> = emptyList(),
    targetInfoCells: @Composable GridScope.GridRowScope.(target: T, firstColumnIndex: Int) -> Unit = { _, _ -> },
) {
    // An attacker can't be added while there are several targets, except into an empty list. The
    // same rule below keeps the targets to one while there are several attackers.
    GraphSourceList("Fits", attackers, attackers, emptyList(), { _, _ -> },
        nextColor = if (attackers.isNotEmpty() && (targets.size > 1)) null else nextGraphSourceColor(attackers),
        modifier = Modifier.fillMaxHeight().weight(1f, fill = false))
    GraphSourceList("Targets", targets, mutableTargets, targetInfoColumnWidths, targetInfoCells,
        nextColor = if (targets.isNotEmpty() && (attackers.size > 1)) null else nextGraphSourceColor(targets),
        modifier = Modifier.fillMaxHeight().weight(1.2f, fill = false))
}

/**
 * The product of (1 + strength) over [strengths], stacking penalized as the game does: the n-th
 * strongest (from 0) counts exp(-(n / 2.67)^2) of its strength.
 */
internal fun stackingPenalizedProduct(strengths: List<Double>): Double =
    strengths.sortedByDescending(::abs).foldIndexed(1.0) { index, product, strength ->
        product * (1 + strength * exp(-(index / 2.67).pow(2)))
    }

/**
 * The stacking penalized product of the percentage bonuses ([percentage]) of [modules] at [distance] and
 * of each drone of [droneGroups], each scaled by the target's [resistance].
 */
internal fun stackedPercentageEffect(
    modules: List<Module>,
    droneGroups: List<DroneGroup>,
    distance: Double,
    resistance: Double,
    percentage: (ModuleOrDrone<*>) -> Double,
): Double = stackingPenalizedProduct(
    modules.map { module -> module.effectAtDistance(distance) { percentage(module) } / 100 * resistance } +
        droneGroups.flatMap { droneGroup -> List(droneGroup.amount) { percentage(droneGroup) / 100 * resistance } }
)
