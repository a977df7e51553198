/*
 * Looks up the module's sensor strength bonus for the first SensorType entry only, so other sensor
 * types are never consulted; the result may be null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object SensorStrengthBonusProperty {
	@Composable
	operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
		module.sensorStrengthBonus[SensorType.entries.first()]
}
