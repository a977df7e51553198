package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Offers the drone control range whenever any drone is fitted; the given property set is never
 * consulted.
 */
internal object CommonEffectSourcesDroneControlRange : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        unusedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // The control range is only relevant when the fit has drones
        return if (fit.drones.all.isNotEmpty()) fit.drones.controlRange else null
    }
}
