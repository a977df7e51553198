package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.Attributes
import eve.data.EveItemType
import java.util.concurrent.ConcurrentHashMap

/**
 * The value of one attribute of an item of a fit: the base value from the game data (or one set by
 * the user, e.g. spool-up cycles), modified by the effects that reach it. Values are Compose state,
 * so the UI follows every modification.
 */
class AttributeProperty<T : Any> internal constructor(
    val attribute: Attribute<T>,
    baseValue: Double,
) {
    /**
     * Kept apart from doubleValue so every recomputation starts again from the base.
     */
    internal var baseDoubleValue: Double = baseValue

    /** The current value, as a double. */
    var doubleValue: Double by mutableDoubleStateOf(baseValue)
        internal set

    val value: T
        get() = attribute.valueFromDouble(doubleValue)

    val baseValue: T
        get() = attribute.valueFromDouble(baseDoubleValue)

    /** The effects this property got, in the order they were applied. */
    var appliedEffects: List<AppliedEffect> by mutableStateOf(emptyList())
        internal set

    override fun toString() = "${attribute.name}=$doubleValue"
}

/**
 * One modification of an [AttributeProperty] by [source]: [magnitude] is the value of the
 * modifier as the game's [operation] takes it (an amount, a multiplier or a percentage), and
 * [stackingFactor] the stacking penalty it got (1 when not penalized).
 */
data class AppliedEffect(
    val source: EveItem<*>,
    val operation: AttributeModifier.Operation,
    val magnitude: Double,
    val stackingFactor: Double,
    val isStackingPenalized: Boolean,
) {
    /** The magnitude after the stacking penalty, as a change from no effect. */
    val effectiveMagnitude: Double
        get() = when (operation) {
            // A multiplier is scaled toward 1. For example, 1.1 with stackingFactor 0.87 gives 1 +
            // 0.1 × 0.87 = 1.087.
            AttributeModifier.Operation.PRE_MULTIPLY, AttributeModifier.Operation.POST_MULTIPLY -> 1 + (magnitude - 1) * stackingFactor
            // A divisor becomes the matching multiplier first. For example, dividing by 2 with
            // stackingFactor 1 gives 0.5.
            AttributeModifier.Operation.PRE_DIVIDE, AttributeModifier.Operation.POST_DIVIDE -> 1 + (1 / magnitude - 1) * stackingFactor
            // A percentage is scaled directly. For example, 10 with stackingFactor 0.5 gives 5.
            AttributeModifier.Operation.ADD_PERCENT -> magnitude * stackingFactor
            else -> magnitude
        }
}

/**
 * An item of a fit (ship, module, charge, drone group, implant, ...) whose attribute values the
 * engine computes.
 */
sealed class EveItem<T : EveItemType>(val type: T, internal val attributes: Attributes) {
    internal val properties = ConcurrentHashMap<Attribute<*>, AttributeProperty<*>>()

    init {
        for (value in type.attributeValues) {
            // Attribute values whose id the game data does not know are skipped.
            val attribute = attributes.getOrNull(value.attributeId) ?: continue
            properties[attribute] = AttributeProperty(attribute, value.value)
        }
    }

    val name: String
        get() = type.name

    /** The effects this item applies, by the property they reach. */
    var appliedEffects: Map<AttributeProperty<*>, List<AppliedEffect>> by mutableStateOf(emptyMap())
        internal set

    /** The property of the given attribute, if the item has it (or an effect modifies it). */
    @Suppress("UNCHECKED_CAST")
    fun <V : Any> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? = properties[attribute] as AttributeProperty<V>?

    /** The property of the given attribute, made at the attribute's default value if the item lacks it. */
    @Suppress("UNCHECKED_CAST")
    internal fun <V : Any> property(attribute: Attribute<V>): AttributeProperty<V> =
        properties.getOrPut(attribute) { AttributeProperty(attribute, attribute.defaultValue) } as AttributeProperty<V>

    internal val allProperties: Collection<AttributeProperty<*>>
        get() = properties.values

    override fun toString() = name
}
