package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import compose.widgets.GraphLine

import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentage

import kotlin.math.roundToInt
import kotlin.math.sqrt

import ixlavik.FitHandle
import ixlavik.fitting.Capacitor
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit

@Composable
fun CapacitorLevelGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    CapacitorLevelGraph(fits, modifier)
}

@Composable
private fun CapacitorLevelGraph(fits: List<GraphFit>, modifier: Modifier) {
    // Falls back to 300 s when there are no fits. Otherwise the longest displayed time sets the
    // shared x axis.
    val maxDisplayedTime = fits.maxOfOrNull { capacitorLevelDisplayedTime(it.fit.capacitor) } ?: 300.0
    // Uses 1000 when there are no fits or every capacity is zero or less, so the y range never
    // collapses.
    val maxCapacity = fits.maxOfOrNull { it.fit.capacitor.capacity.doubleValue }?.takeIf { it > 0 } ?: 1000.0
    BasicGraph(
        modifier = modifier,
        xRange = 0.0..maxDisplayedTime,
        yRange = 0.0..(maxCapacity * 1.05),
        xValueFormatter = ::timeAxisLabel,
        yValueFormatter = { it.asCapacitorEnergy() },
        lines = fits.map { GraphLine(it.name, capacitorLevelOverTime(it.fit.capacitor, maxDisplayedTime), 2f, it.lineStyle) },
    )
}

/**
 * The time (s) that shows the capacitor run out, or settle (within about one recharge time).
 */
internal fun capacitorLevelDisplayedTime(capacitor: Capacitor): Double = when (val stability = capacitor.stability) {
    is CapacitorStability.Stable -> capacitor.rechargeTime.doubleValue / 1000
    is CapacitorStability.Unstable -> stability.timeUntilDepleted * 1.25
}

/**
 * The capacitor's energy by time (s) from full, as its drain and its recharge change it, stepped over
 * [maxTime].
 */
internal fun capacitorLevelOverTime(capacitor: Capacitor, maxTime: Double): (Double) -> Double {
    val capacity = capacitor.capacity.doubleValue
    // Recharge time is converted from milliseconds to seconds, as regeneration expects.
    val recharge = regeneration(capacity, capacitor.rechargeTime.doubleValue / 1000)
    val drain = capacitor.drain
    val energies = DoubleArray(CapacitorLevelSteps + 1)
    var energy = capacity
    energies[0] = energy
    // Ten sub-steps per stored sample, e.g. a maxTime of 300 s gives 0.03 s per sub-step.
    val timeStep = maxTime / CapacitorLevelSteps / 10
    for (step in 1..CapacitorLevelSteps) {
        repeat(10) {
            // Clamped to [0, capacity], so a drain above the recharge bottoms out at empty instead
            // of going negative.
            energy = (energy + (recharge(energy / capacity) - drain) * timeStep).coerceIn(0.0, capacity)
        }
        energies[step] = energy
    }
    // Picks the nearest stored sample. Times outside [0, maxTime] map to the first or last one.
    return { time -> energies[(time / maxTime * CapacitorLevelSteps).roundToInt().coerceIn(0, CapacitorLevelSteps)] }
}

private const val CapacitorLevelSteps = 1000

@Composable
fun CapacitorRegenerationGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    RegenerationGraph(fits, modifier, { capacitor.capacity.doubleValue }, { capacitor.rechargeTime.doubleValue }) {
        it.asCapacitorEnergyPerSecond()
    }
}

@Composable
fun ShieldRegenerationGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    RegenerationGraph(fits, modifier, { defenses.shield.hp.doubleValue }, { defenses.shield.rechargeTime.doubleValue }) {
        it.asHitpointsPerSecond()
    }
}

/**
 * The regeneration (per second) of each fit's capacitor or shield ([amount], recharged in
 * [rechargeTimeMillis]) by how full it is.
 */
@Composable
private fun RegenerationGraph(
    fits: List<GraphFit>,
    modifier: Modifier,
    amount: Fit.() -> Double,
    rechargeTimeMillis: Fit.() -> Double,
    valueFormatter: (Double) -> String,
) {
    // Recharge time is converted from milliseconds to seconds before building each curve.
    val regenerations = fits.map { regeneration(it.fit.amount(), it.fit.rechargeTimeMillis() / 1000) }
    // The regeneration is the highest at 25%
    val maxRegeneration = regenerations.maxOfOrNull { it(0.25) }?.takeIf { it > 0 } ?: 10.0
    // Leaves 10% headroom above the highest peak. Without fits, or with no positive peak, 10.0 is
    // used instead.
    BasicGraph(
        modifier = modifier,
        xRange = 0.0..1.0,
        yRange = 0.0..(maxRegeneration * 1.1),
        xValueFormatter = { it.fractionAsPercentage(0) },
        yValueFormatter = valueFormatter,
        lines = fits.zip(regenerations) { graphFit, regeneration -> GraphLine(graphFit.name, regeneration, 2f, graphFit.lineStyle) },
    )
}

/**
 * The game's recharge of a capacitor or shield of [amount], with [rechargeTime] (s), by how full it is
 * (from 0 to 1): 10 * amount / rechargeTime * (sqrt(level) - level).
 */
internal fun regeneration(amount: Double, rechargeTime: Double): (Double) -> Double = { level ->
    if ((amount > 0) && (rechargeTime > 0)) 10 * amount / rechargeTime * (sqrt(level) - level) else 0.0
}
