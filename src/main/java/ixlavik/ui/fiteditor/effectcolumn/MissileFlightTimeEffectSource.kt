package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Holds no state, so every call scans the fit's current modules and charges again.
 */
internal object MissileFlightTimeEffectSource {

    // Returns the flight time of the first loaded charge whose property is among the affected ones
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // Modules with no charge, or whose charge has no flight time, are skipped; module order
        // decides which match wins.
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            val prop = charge.missileFlightTime ?: continue
            if (prop in affectedProperties) return prop
        }
        // Reached for an empty fit or when no flight time is affected.
        return null
    }

}
