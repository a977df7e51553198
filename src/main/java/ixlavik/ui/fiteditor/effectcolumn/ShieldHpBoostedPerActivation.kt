/*
 * Supplies a module's shield HP per activation by unwrapping the property's value, or null without
 * one.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldHpBoostedPerActivation: @Composable (Fit, Module) -> Double? =
    { _, module -> module.shieldHpBoosted?.value }
