package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

import compose.widgets.FixedLineStyle

import eve.data.SensorType

import ixlavik.FitHandle
import ixlavik.fitting.Fit

/**
 * Something a graph draws lines for (a fit or a virtual target), in its own color.
 */
@Stable
interface GraphSource {
    val color: Color
    val name: String

    /**
     * This is a getter, so a new style is made on each access, always from the current color.
     */
    val lineStyle: FixedLineStyle
        get() = FixedLineStyle { defaultLineStyle(color) }
}

/**
 * A fit shown in a graph. It can also be the target of the other fits' effects, and its values follow
 * the fit's changes.
 */
@Stable
class GraphFit(
    override val color: Color,
    val fitHandle: FitHandle,
    val fit: Fit,
) : Locker, EcmTarget, DamageTarget {
    /**
     * These are getters that read the fit on each access, so lines drawn later follow the fit's
     * changes.
     */
    override val name: String
        get() = fitHandle.name

    override val scanResolution: Double
        get() = fit.targeting.scanResolution.doubleValue

    override val sensorType: SensorType
        get() = fit.targeting.sensors.type

    override val sensorStrength: Double
        get() = fit.targeting.sensors.strength.doubleValue

    override val ecmResistance: Double
        get() = fit.electronicWarfare.ecmResistance.doubleValue

    override val signatureRadius: Double
        get() = fit.ship.signatureRadius.doubleValue

    override val maxVelocity: Double
        get() = fit.propulsion.maxVelocity
}

/**
 * The target of ECM: its sensors and how much it resists jamming (1 is no resistance).
 */
@Stable
interface EcmTarget : GraphSource {
    val sensorType: SensorType
    val sensorStrength: Double
    val ecmResistance: Double

    class Virtual(
        override val color: Color,
        override val sensorType: SensorType,
        override val sensorStrength: Double,
    ) : EcmTarget {
        override val name: String
            get() = "Virtual"

        /**
         * A virtual target never resists jamming.
         */
        override val ecmResistance: Double
            get() = 1.0
    }
}

/**
 * The target of the damage graph: what weapons need to know of it to hit it.
 */
@Stable
interface DamageTarget : GraphSource {
    val signatureRadius: Double
    val maxVelocity: Double

    class Virtual(
        override val color: Color,
        override val signatureRadius: Double,
        override val maxVelocity: Double,
    ) : DamageTarget {
        /**
         * Every virtual target has this name; only their colors tell them apart in the graph.
         */
        override val name: String
            get() = "Virtual"
    }
}
