package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.millisAsTimeSec
import ixlavik.FitHandle
import ixlavik.fitting.timeToFractionOfMaxVelocity
import ixlavik.fitting.velocity

@Composable
fun SpeedGraphPane(initialFitHandle: FitHandle?) = FitsGraphPane(initialFitHandle, @Composable { fits, modifier ->
    SpeedGraph(fits, modifier)
})

@Composable
private fun SpeedGraph(fits: List<GraphFit>, modifier: Modifier) {
    // Leaves 10% headroom above the fastest fit, e.g. 2000 becomes 2200; with no fits the axis
    // falls back to 1000.
    val maxDisplayedSpeed = fits.maxOfOrNull { it.fit.propulsion.maxVelocity }?.times(1.1) ?: 1000.0
    // Time until the slowest-accelerating fit reaches 99.5% of its max velocity
    val maxDisplayedTime = fits.maxOfOrNull { timeToFractionOfMaxVelocity(it.fit.propulsion.mass.value, it.fit.propulsion.inertiaModifier.value, 0.995) } ?: 30.0

    // The x axis is in seconds; the label multiplies by 1000 because millisAsTimeSec takes
    // milliseconds.
    return BasicGraph(modifier = modifier,
            xRange = 0.0..maxDisplayedTime,
            yRange = 0.0..maxDisplayedSpeed,
            xAxisLabel = remember { { it: Double -> (it * 1000).millisAsTimeSec() } },
            yAxisLabel = remember { ::speedAxisLabel },
            graphLines = fits.map { graphFit ->
                val propulsion = graphFit.fit.propulsion
                val maxVelocity = propulsion.maxVelocity
                // The velocity function is remembered per maxVelocity and propulsion, so the curve
                // is rebuilt when either changes, and is kept otherwise.
                GraphLine(
                    text = graphFit.name,
                    value = remember(maxVelocity, propulsion) {
                        { time: Double ->
                            velocity(
                                maxVelocity,
                                propulsion.mass.value,
                                propulsion.inertiaModifier.value,
                                time
                            )
                        }
                    },
                    widthStyle = 2F,
                    lineStyle = graphFit.lineStyle
                )
            }
    )
}
