/*
 * Builds two composable graph panes for a list of fits, speed against time from standstill and
 * distance travelled against time. FitsGraphPane supplies the fits and the modifier, and each fit
 * becomes one GraphLine that evaluates velocity or distanceTravelled from the fit's propulsion
 * values. Both graphs end the time axis at the longest time any fit needs to reach 99.5% of its
 * max velocity, or at 30 seconds when there are no fits.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asDistance
import eve.data.millisAsTimeSec
import ixlavik.FitHandle
import ixlavik.fitting.timeToFractionOfMaxVelocity
import ixlavik.fitting.velocity
import kotlin.math.exp
import kotlin.math.roundToInt

@Composable
fun SpeedGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle, @Composable { fits, modifier ->
    SpeedGraph(fits, modifier)
})

@Composable
private fun SpeedGraph(fits: List<GraphFit>, modifier: Modifier) {
    // The speed axis ends 10% above the fastest fit, so a 200 m/s top speed gives 220; with no
    // fits it ends at 1000.
    val maxDisplayedSpeed = fits.maxOfOrNull { it.fit.propulsion.maxVelocity }?.times(1.1) ?: 1000.0
    // Time until the slowest-accelerating fit reaches 99.5% of its max velocity
    val maxDisplayedTime = fits.maxOfOrNull { timeToFractionOfMaxVelocity(it.fit.propulsion.mass.value, it.fit.propulsion.inertiaModifier.value, 0.995) } ?: 30.0

    BasicGraph(modifier = modifier,
            xRange = 0.0..maxDisplayedTime,
            yRange = 0.0..maxDisplayedSpeed,
            xValueFormatter = remember { { seconds: Double -> (seconds * 1000).millisAsTimeSec() } },
            yValueFormatter = remember { ::speedAxisLabel },
            lines = fits.map { graphFit ->
                val propulsion = graphFit.fit.propulsion
                val maxVelocity = propulsion.maxVelocity
                GraphLine(
                    name = graphFit.name,
                    function = remember(maxVelocity, propulsion) {
                        { time: Double ->
                            velocity(
                                maxVelocity,
                                propulsion.mass.value,
                                propulsion.inertiaModifier.value,
                                time
                            )
                        }
                    },
                    lineThickness = 2F,
                    lineStyle = graphFit.lineStyle
                )
            }
    )
}

/**
 * Rounds to whole metres per second, so 219.6 becomes "220 m/s", with a narrow no-break space
 * keeping the unit beside the number.
 */
internal fun speedAxisLabel(value: Double) = "${value.roundToInt()}\u202Fm/s"

/**
 * Converts seconds to milliseconds because millisAsTimeSec takes milliseconds.
 */
internal fun timeAxisLabel(seconds: Double) = (seconds * 1000).millisAsTimeSec()

@Composable
fun DistanceTravelledGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle) { fits, modifier ->
    DistanceTravelledGraph(fits, modifier)
}

@Composable
private fun DistanceTravelledGraph(fits: List<GraphFit>, modifier: Modifier) {
    // The same time as the speed graph's, after which each fit goes on at about its max velocity
    val maxDisplayedTime = fits.maxOfOrNull { timeToFractionOfMaxVelocity(it.fit.propulsion.mass.value, it.fit.propulsion.inertiaModifier.value, 0.995) } ?: 30.0
    val lines = fits.map { graphFit ->
        val propulsion = graphFit.fit.propulsion
        val maxVelocity = propulsion.maxVelocity
        GraphLine(
            name = graphFit.name,
            function = { time -> distanceTravelled(maxVelocity, propulsion.mass.value, propulsion.inertiaModifier.value, time) },
            lineThickness = 2f,
            lineStyle = graphFit.lineStyle
        )
    }
    // The distance axis ends 10% above the farthest distance any line reaches at the last
    // displayed time, and at 10,000 when there are no fits or that distance is not positive.
    BasicGraph(
        modifier = modifier,
        xRange = 0.0..maxDisplayedTime,
        yRange = 0.0..(((lines.maxOfOrNull { it.function(maxDisplayedTime) } ?: 0.0) * 1.1).takeIf { it > 0 } ?: 10_000.0),
        xValueFormatter = ::timeAxisLabel,
        yValueFormatter = { it.asDistance(true) },
        lines = lines
    )
}

/**
 * The distance travelled in [time] seconds from standstill, the integral of [velocity]:
 * maxVelocity * (time - k * (1 - e^(-time / k))), with k = mass * inertiaModifier / 10^6.
 */
internal fun distanceTravelled(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double {
    // k is the acceleration time constant in seconds, so a mass of 1,000,000 with an inertia
    // modifier of 2 gives k = 2.
    val k = mass * inertiaModifier / 1_000_000
    // With maxVelocity 100, k 2 and time 2, this gives 100 * (2 - 2 * 0.632) = 73.6 metres, and it
    // gives 0 at time 0.
    return maxVelocity * (time - k * (1 - exp(-time / k)))
}
