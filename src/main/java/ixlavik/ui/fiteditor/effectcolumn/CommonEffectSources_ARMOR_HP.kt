/*
 * Composable accessor that supplies the fit's armor hit point property as an effect source.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_ARMOR_HP {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.defenses.armor.hp
}
