/*
 * Supplies the fit's propulsion mass as the property this source reports, regardless of the rest
 * of the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MassSource : PropertySource {
  @Composable
  override fun invoke(fit: Fit): AttributeProperty<*> {
    return fit.propulsion.mass
  }
}
