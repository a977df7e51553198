/*
 * Supplies a composable lookup that returns the ship's signature radius property from the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val CommonEffectSources.SIGNATURE_RADIUS: @Composable (Fit) -> AttributeProperty<*>
    get() = { fit -> fit.ship.signatureRadius }
