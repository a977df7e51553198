/*
 * Supplies the ship's jump drive consumption amount; this override takes the affected properties
 * set but returns the same property without consulting it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object JumpDriveConsumptionAmountSource : PropertySource {
  @Composable
  override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*> {
    return fit.ship.jumpDriveConsumptionAmount
  }
}
