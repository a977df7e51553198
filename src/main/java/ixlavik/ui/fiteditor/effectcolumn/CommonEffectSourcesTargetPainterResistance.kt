/*
 * Composable function object returning the fit's target painter resistance property; it never
 * returns null, though its function type allows null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CommonEffectSourcesTargetPainterResistance : @Composable (Fit) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.electronicWarfare.targetPainterResistance
    }
}
