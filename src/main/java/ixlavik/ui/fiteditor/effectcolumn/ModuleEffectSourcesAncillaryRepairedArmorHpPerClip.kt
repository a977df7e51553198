/*
 * Yields the module's raw armor HP repaired per clip, with no resist conversion; the fit is
 * unused.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val ModuleEffectSourcesAncillaryRepairedArmorHpPerClip: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
    { _, module -> module.armorHpRepairedPerClip }
