/*
 * Supplies the fit's propulsion inertia modifier as the property this source reports, whatever
 * else the fit holds.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object InertiaModifierSource : PropertySource {
  @Composable
  override fun invoke(fit: Fit): AttributeProperty<*> {
    return fit.propulsion.inertiaModifier
  }
}
