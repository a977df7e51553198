package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier.Operation
import eve.data.asPercentage
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode

/**
 * What the effect column shows for an item: [text] in the cell, [tooltip] when hovering it.
 */
class TextAndTooltip(val text: String, val tooltip: String?)

/**
 * The text of an effect's value, or the text saying what the fit lacks for the effect to have one.
 */
sealed class ValueOrMissing(val text: String)

/**
 * Shown as the effect's value.
 */
class Value(text: String) : ValueOrMissing(text)

/**
 * Shown instead of a value, saying what the fit lacks.
 */
class Missing(text: String) : ValueOrMissing(text)

/** This text as a [Value], or [missing] if there is none. */
fun String?.valueOr(missing: ValueOrMissing?): ValueOrMissing? = if (this == null) missing else Value(this)

/**
 * An item affecting a fit, with the effects it applies, by the property they reach.
 */
interface AffectingItemInfo {
    val fit: Fit
    /**
     * Keyed by the affected property; empty when the item affects nothing.
     */
    val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
}

/**
 * An item of [fit] (or of another fit, affecting [fit]) with the effects the fitting engine recorded for it.
 */
class ItemInfo<I : EveItem<*>>(override val fit: Fit, val item: I) : AffectingItemInfo {
    override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
        get() = item.appliedEffects
}

/**
 * One effect of an item shown in the effect column; its [description] follows its value in the tooltip.
 */
abstract class DisplayedEffectSource<in T : AffectingItemInfo>(val description: String) {
    /**
     * The text of the effect's value, the text saying what is missing for it, or null when the effect doesn't
     * show. Cells show values with their units; tooltips follow them with the description.
     */
    @Composable
    abstract fun valueOrMissingText(fit: Fit, affectingItemInfo: T, isCellDisplay: Boolean): ValueOrMissing?
}

/**
 * An effect whose value is computed from the effects the item applies.
 */
abstract class GenericDisplayedEffectSource(description: String) : DisplayedEffectSource<AffectingItemInfo>(description) {
    @Composable
    abstract fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing?

    @Composable
    final override fun valueOrMissingText(fit: Fit, affectingItemInfo: AffectingItemInfo, isCellDisplay: Boolean) =
        valueOrMissingText(fit, affectingItemInfo.appliedEffects, isCellDisplay)
}

/**
 * Picks, among the properties an item affects, the one whose effects are shown; null if none.
 */
interface EffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>?
}

/**
 * An [EffectSource] that shows one property of the fit, whichever properties are affected.
 */
interface PropertySource : EffectSource {
    /**
     * By default no property is shown.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? = null

    /**
     * The affected properties are ignored; the fit alone decides.
     */
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? = invoke(fit)
}

/**
 * The property of an environment that an environment effect shows.
 */
interface PropertySpec {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double>?
}

/**
 * Shows a property of the tactical mode, formatted by [valueFormatter]; nothing when the mode doesn't have it.
 */
class TacticalModePropertyEffectSource<T : Any>(
    private val property: @Composable (TacticalMode) -> AttributeProperty<T>?,
    description: String,
    private val valueFormatter: (T, Boolean) -> String,
) : DisplayedEffectSource<ItemInfo<TacticalMode>>(description) {
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ItemInfo<TacticalMode>, isCellDisplay: Boolean): ValueOrMissing? {
        val mode = affectingItemInfo.item
        // A mode type without the attribute shows nothing, rather than the property's value.
        val property = property(mode)?.takeIf { mode.type.hasAttribute(it.attribute) } ?: return null
        return Value(valueFormatter(property.value, isCellDisplay))
    }
}

/** The operation of all these effects, or null if they differ. */
fun Collection<AppliedEffect>.operation(): Operation? = map { it.operation }.distinct().singleOrNull()

/**
 * The value that undoes this one's change under [operation]: the inverse of a multiplier or divisor, the negated
 * amount of an addition, or the percentage that undoes a percentage.
 */
fun Double.invert(operation: Operation): Double = when (operation) {
    // An added or subtracted amount is undone by its negation.
    Operation.ADD, Operation.SUBTRACT -> -this
    // A percentage p is undone by (100 / (100 + p) - 1) × 100; +25% gives (100/125 - 1) × 100 =
    // -20%.
    Operation.ADD_PERCENT -> (100 / (100 + this) - 1) * 100
    else -> 1 / this
}

/**
 * The combined magnitude of these effects, stacking penalties included: a multiplier for multiplying and
 * dividing operations, a percentage for [Operation.ADD_PERCENT], the amount for the others; null if their
 * operations differ. With [isInverted], the magnitude of the opposite change.
 */
fun Collection<AppliedEffect>.cumulativeMagnitude(isInverted: Boolean): Double? {
    // Effects with mixed operations can't be combined, so they give null; empty collections also
    // give null here.
    val operation = operation() ?: return null
    val magnitude = when (operation) {
        // Additions use raw magnitudes, with no stacking penalty.
        Operation.ADD -> sumOf { it.magnitude }
        Operation.SUBTRACT -> -sumOf { it.magnitude }
        // The last assignment wins.
        Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> last().magnitude
        // Percentages compound using penalized magnitudes; +10% and +20% give 1.1 × 1.2 = 1.32,
        // i.e. +32%.
        Operation.ADD_PERCENT -> (fold(1.0) { product, effect -> product * (1 + effect.effectiveMagnitude / 100) } - 1) * 100
        else -> fold(1.0) { product, effect -> product * effect.effectiveMagnitude }
    }
    // Inversion applies to the combined value, not to each effect.
    return if (isInverted) magnitude.invert(operation) else magnitude
}

/** This fraction as a signed percentage, e.g. 0.222 gives "+22.2%"; cells get no decimals. */
fun Double.fractionText(isCellDisplay: Boolean): String = (this * 100).asPercentage(if (isCellDisplay) 0 else 1, signed = true)

/** The change a multiplier makes, e.g. 1.3 gives "+30%". */
fun multiplierAsPercentage(multiplier: Double): String = (multiplier - 1).fractionText(false)

/** A percentage bonus to resonances as the multiplier of the damage taken, e.g. 10 gives "×1.1". */
fun asResistanceMultiplier(bonus: Double): String = "×" + (1 + bonus / 100).toDecimalWithPrecisionAtMost(2)

/** The change a post-divisor makes to the value it divides, e.g. 0.8 gives "+25%". */
fun propertyValueAsText(divisor: Double, isCellDisplay: Boolean): String = (1 / divisor - 1).fractionText(isCellDisplay)

/**
 * The text of the combined magnitude of [effects]: the change they make as a percentage, or the amount, formatted
 * by [absoluteValue] (given the amount, whether to sign it and [isCellDisplay]); null if their operations differ.
 */
fun effectMagnitudeAsText(
    effects: Collection<AppliedEffect>,
    isInvertedProperty: Boolean,
    isCellDisplay: Boolean,
    absoluteValue: (Double, Boolean, Boolean) -> String,
): String? {
    // Null when the operations differ.
    val magnitude = effects.cumulativeMagnitude(isInvertedProperty) ?: return null
    return when (effects.operation()) {
        // Added amounts are shown signed.
        Operation.ADD, Operation.SUBTRACT -> absoluteValue(magnitude, true, isCellDisplay)
        // Assigned values are absolute, so unsigned.
        Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> absoluteValue(magnitude, false, isCellDisplay)
        // The magnitude is a percentage; fractionText takes a fraction, so it is divided by 100.
        Operation.ADD_PERCENT -> (magnitude / 100).fractionText(isCellDisplay)
        else -> (magnitude - 1).fractionText(isCellDisplay)
    }
}

/** Whether [property] is among these properties; false when there is no property. */
operator fun Set<AttributeProperty<*>>.contains(property: AttributeProperty<*>?): Boolean = property != null && contains(property)
