/*
 * Supplies a module's shield HP boosted per second as a nullable effect value, ignoring the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldHpBoostRate: @Composable (Fit, Module) -> Double? =
    { _, module -> module.shieldHpBoostedPerSecond }
