/*
 * Returns a module's signature radius bonus property itself rather than its value, so callers keep
 * the typed AttributeProperty.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val SignatureRadiusBonusProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { _, module -> module.signatureRadiusBonus }
