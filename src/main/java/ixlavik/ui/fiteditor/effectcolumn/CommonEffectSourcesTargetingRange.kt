/*
 * Composable function object yielding the fit's targeting range property, declared non-null
 * although the function type it implements permits null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CommonEffectSourcesTargetingRange : @Composable (Fit) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.targeting.targetingRange
    }
}
