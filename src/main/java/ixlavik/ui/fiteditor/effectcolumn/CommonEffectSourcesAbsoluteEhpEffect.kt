/*
 * Shows the effective hit points that flat HP modifiers add to one defense layer. The
 * constructor's function picks that layer from the fit, the modifiers are summed, and the sum is
 * converted with the layer's toEhp.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import eve.data.asHitPoints
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense

class CommonEffectSourcesAbsoluteEhpEffect(
    description: String,
    private val defense: (Fit) -> ItemDefense
) : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        val itemDefense = defense(fit)
        // No value is shown when nothing modifies this layer's HP.
        val hpAddedEffects = appliedEffects[itemDefense.hp] ?: return null
        // Summing is valid only for additive modifiers, so any other operation throws
        // IllegalStateException.
        check(hpAddedEffects.all {
            it.operation == AttributeModifier.Operation.ADD || it.operation == AttributeModifier.Operation.SUBTRACT
        }) {
            "absoluteEhpEffect called with non-absolute effect"
        }
        // Returns null when the effects yield no combined magnitude.
        val resultHp = hpAddedEffects.cumulativeMagnitude(false) ?: return null

        val ehpAdded = itemDefense.toEhp(resultHp)
        val text = ehpAdded.asHitPoints(
            true,
            isCellDisplay,
            true
        )
        return Value(text)
    }
}
