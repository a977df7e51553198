/*
 * Returns the module's scan strength bonus attribute, which may be null; only the module is read,
 * not the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ScanStrengthBonusProperty {
	@Composable
	operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
		module.scanStrengthBonus
}
