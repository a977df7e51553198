/*
 * Supplies the fit's base maximum velocity, read from its propulsion attributes, as the property
 * this source reports.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxVelocitySource : PropertySource {
  @Composable
  override fun invoke(fit: Fit): AttributeProperty<*> {
    return fit.propulsion.baseMaxVelocity
  }
}
