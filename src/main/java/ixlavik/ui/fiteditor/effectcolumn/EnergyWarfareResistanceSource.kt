/*
 * Supplies the fit's energy neutralization resistance, taken from its electronic warfare
 * attributes, as the property this source reports.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object EnergyWarfareResistanceSource : PropertySource {
  @Composable
  override fun invoke(fit: Fit): AttributeProperty<*> {
    return fit.electronicWarfare.energyNeutralizationResistance
  }
}
