/*
 * Returns the module's literal duration attribute as its scan time, which may be null; only the
 * module is read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ScanTimeProperty {
	@Composable
	operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
		module.literalDuration
}
