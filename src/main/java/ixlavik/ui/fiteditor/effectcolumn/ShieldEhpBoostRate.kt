/*
 * Converts the module's per-second shield boost into effective HP through the fit's shield
 * defenses, and returns null when the module has no boost rate.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ShieldEhpBoostRate {
	@Composable
	operator fun invoke(fit: Fit, module: Module): Double? =
		fit.defenses.shield.let { shield -> module.shieldHpBoostedPerSecond?.let { shield.toEhp(it) } }
}
