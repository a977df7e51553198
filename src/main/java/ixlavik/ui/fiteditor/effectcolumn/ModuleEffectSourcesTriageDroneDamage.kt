package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Picks the drone damage bonus attribute to show for a module, or null when no fitted drone deals
 * damage.
 */
internal object ModuleEffectSourcesTriageDroneDamage {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") fit: Fit,
        module: Module,
    ): AttributeProperty<Double>? {
        // The bonus only matters when the fit has drones that deal damage
        val hasDamageDrones = module.fit.drones.all.any { it.damageMultiplier != null }
        // Returns null, not a zero bonus, so the column shows nothing for fits without damage
        // drones.
        return if (hasDamageDrones) module.droneDamageBonus else null
    }
}
