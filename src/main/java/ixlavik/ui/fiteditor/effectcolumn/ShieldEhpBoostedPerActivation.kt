/*
 * Converts the HP value of one shield boost activation into effective HP through the fit's shield,
 * and returns null when the module has no boost.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ShieldEhpBoostedPerActivation {
	@Composable
	operator fun invoke(fit: Fit, module: Module): Double? =
		fit.defenses.shield.let { shield -> module.shieldHpBoosted?.let { shield.toEhp(it.value) } }
}
