/*
 * Supplies the ship's maximum locked targets property as the value this source reports,
 * independent of the fit's modules.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxLockedTargetsSource : PropertySource {
  @Composable
  override fun invoke(fit: Fit): AttributeProperty<*> {
    return fit.ship.maxLockedTargets
  }
}
