/*
 * Yields the module's shield HP boosted per clip for the effect column, ignoring the fit; the
 * result is nullable.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val ModuleEffectSourcesAncillaryShieldBoosterActivationsPerClip: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
    { _, module -> module.shieldHpBoostedPerClip }
