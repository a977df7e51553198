/*
 * Composable accessor that yields the fit's capacitor capacity property as an effect source.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_CAPACITOR_CAPACITY {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.capacitor.capacity
}
