/*
 * Finds the bonus property through which a weapon disruptor module changes the displayed
 * properties. Modules are scanned in fit order, the first match wins, and null means none matched.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val CommonEffectSourcesWeaponDisruptorEffectiveness: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    effectiveness@{ fit, affectedProperties ->
        for (module in fit.modules.all) {
            // The first of the module's bonuses that is among the affected properties
            val property = listOfNotNull(
                module.optimalRangeBonus,
                module.falloffBonus,
                module.trackingSpeedBonus,
                module.missileVelocityBonus,
                module.missileFlightTimeBonus,
                module.explosionVelocityBonus,
                module.explosionRadiusBonus
            ).firstOrNull { it in affectedProperties }
            // Returning at the first matching module means later modules never replace it. Within
            // a module, the turret bonuses are checked before the missile ones.
            if (property != null) return@effectiveness property
        }
        null
    }
