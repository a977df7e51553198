/*
 * Resolves one attribute property for a fit, finds the effects applied to it and turns their
 * combined magnitude into display text with a caller-supplied formatter. The factories decide
 * whether the property lookup may see which properties carry effects, and whether a missing-text
 * fallback exists. Two-argument formatters are adapted by ignoring the third flag.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

class AppliedEffectSource
private constructor(
    private val property: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    private val isInvertedProperty: Boolean,
    description: String,
    private val absoluteValue: (Double, Boolean, Boolean) -> String,
    missingText: String?,
) : GenericDisplayedEffectSource(description) {

    // The Missing instance depends only on missingText, so it is created once and reused
    private val missing = missingText?.let { Missing(it) }

    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean,
    ): ValueOrMissing? {
        // The resolver may return a property absent from appliedEffects; that case falls through
        // to the lookup below.
        val property = property(fit, appliedEffects.keys)
        if (property == null) return missing

        // An empty collection is treated like an absent key, so both return the same fallback.
        val effectSet =
            appliedEffects[property]
                ?.takeIf { it.isNotEmpty() }
        // For sources built by fromMandatoryProperty, missing is null, so this returns null rather
        // than a Missing value.
        if (effectSet == null) return missing

        val value = effectMagnitudeAsText(effectSet, isInvertedProperty, isCellDisplay, absoluteValue)

        return value.valueOr(null)
    }

    companion object {
        /**
         * Optional sources always carry missingText, so an unresolved or effect-free property
         * yields a Missing value instead of null.
         */
        fun fromOptionalProperty(
            property: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
            isInvertedProperty: Boolean = false,
            description: String,
            absoluteValue: (Double, Boolean, Boolean) -> String,
            missingText: String,
        ) = AppliedEffectSource(property, isInvertedProperty, description, absoluteValue, missingText)

        fun fromOptionalProperty(
            property: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
            isInvertedProperty: Boolean = false,
            description: String,
            absoluteValue: (Double, Boolean) -> String,
            missingText: String,
        ) = AppliedEffectSource(
            property,
            isInvertedProperty,
            description,
            { value, withSign, _ -> absoluteValue(value, withSign) },
            missingText,
        )

        /**
         * The lookup ignores the set of affected properties, and no fallback text exists, so
         * valueOrMissingText returns null when nothing applies.
         */
        fun fromMandatoryProperty(
            property: @Composable (Fit) -> AttributeProperty<*>?,
            isInvertedProperty: Boolean = false,
            description: String,
            absoluteValue: (Double, Boolean, Boolean) -> String,
        ) = AppliedEffectSource({ fit, _ -> property(fit) }, isInvertedProperty, description, absoluteValue, null)

        /**
         * Same as above, but for formatters taking only value and sign; the third flag is dropped.
         */
        fun fromMandatoryProperty(
            property: @Composable (Fit) -> AttributeProperty<*>?,
            isInvertedProperty: Boolean = false,
            description: String,
            absoluteValue: (Double, Boolean) -> String,
        ) = AppliedEffectSource(
            { fit, _ -> property(fit) },
            isInvertedProperty,
            description,
            { value, withSign, _ -> absoluteValue(value, withSign) },
            null,
        )
    }
}
