/*
 * Gives the effect column the module's access difficulty bonus property as is, ignoring the fit
 * argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

val ModuleEffectSourcesAccessDifficultyBonusProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { _, module -> module.accessDifficultyBonus }
