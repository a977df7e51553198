/*
 * Yields the module's armor HP repaired per clip, ignoring the fit; the value shown may be null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val ModuleEffectSourcesAncillaryArmorRepairerTimePerClip: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
    { _, module -> module.armorHpRepairedPerClip }
