/*
 * Computes the values of a set of fits in three phases: it gathers modifiers, evaluates each
 * property, then publishes the results. Modifiers come from each fit's own items and skills, from
 * hostile and friendly modules and drones of other fits, and from the strongest command bursts;
 * they are collected into a map keyed by target property. Each property is then evaluated lazily:
 * its base value goes through its modifiers, and each modifier's value is a closure that may
 * evaluate other properties. Results are memoized in computed, with inProgress guarding against
 * cycles. Finally publish writes changed values and applied effects back to the items.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.Domain
import eve.data.AttributeModifier.Func
import eve.data.AttributeModifier.Operation
import eve.data.Effect
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * One computation of the values of a set of fits: collects the modifiers reaching every property,
 * evaluates the properties (each modifier's value is itself a computed property) and publishes the
 * results.
 */
internal class Calculation(private val engine: FittingEngine, private val fits: Set<Fit>) {
    /**
     * Modifier's value is a closure, not a number. It is read only when the target property is
     * evaluated, after every modifier has been collected, so it sees the computed values of the
     * properties it depends on.
     */
    private class Modifier(
        val source: EveItem<*>,
        val operation: Operation,
        val isPenalized: Boolean,
        val value: () -> Double,
    )

    private val eveData = engine.eveData
    private val attributes = eveData.attributes
    /**
     * Filled by add during the three collection passes and read by evaluate; list order is
     * insertion order, which decides which assign wins.
     */
    private val modifiers = HashMap<AttributeProperty<*>, MutableList<Modifier>>()
    /**
     * Memoized results. addWarfareBuffs also writes the warfare buff properties here directly.
     */
    private val computed = HashMap<AttributeProperty<*>, Double>()
    /**
     * A property that is reached again while it is being evaluated yields its base value instead
     * of recursing forever.
     */
    private val inProgress = HashSet<AttributeProperty<*>>()
    private val appliedEffects = HashMap<AttributeProperty<*>, List<AppliedEffect>>()
    /**
     * Its keys decide whether valueOf evaluates a property in this session or reads the last
     * published value.
     */
    private val sessionItems: Map<EveItem<*>, Fit> = fits.flatMap { fit -> fit.items.map { it to fit } }.toMap()

    /** Computes and publishes the values; returns the fits computed. */
    fun run(): Set<Fit> {
        // All three collection passes must finish before evaluation, because evaluate memoizes. A
        // modifier added after its target was computed would be ignored. Warfare buffs run last
        // since they read charge values eagerly.
        for (fit in fits) addLocalModifiers(fit)
        for (fit in fits) addRemoteModifiers(fit)
        for (fit in fits) addWarfareBuffs(fit)
        // Evaluates every property of every session item, so publish finds them all in computed.
        for (item in sessionItems.keys) item.allProperties.forEach(::evaluate)
        publish()
        return fits
    }

    private fun add(target: AttributeProperty<*>, modifier: Modifier) {
        modifiers.getOrPut(target) { mutableListOf() } += modifier
    }

    /**
     * Penalties only apply when the attribute is stacking-penalized, the operation is penalizable,
     * and the source is not a ship, skill, implant or subsystem.
     */
    private fun penalized(attribute: Attribute<*>, operation: Operation, source: EveItem<*>) =
        attribute.isStackingPenalized && operation.isPenalizable &&
            source !is Ship && source !is Skill && source !is Implant && source !is Subsystem

    /** The value of a property: computed in this session, or as last published for items outside it. */
    private fun evaluate(property: AttributeProperty<*>): Double {
        computed[property]?.let { return it }
        // Cycle guard: if A's modifier reads B and B's reads A, evaluating A reaches A again and
        // gets A's base value. B is stored using that base value, and A then stores its own full
        // result.
        if (!inProgress.add(property)) return property.baseDoubleValue
        val value = apply(property, property.baseDoubleValue, modifiers[property].orEmpty())
        inProgress.remove(property)
        computed[property] = value
        return value
    }

    /**
     * Items outside the session keep their last published value.
     */
    private fun valueOf(item: EveItem<*>, property: AttributeProperty<*>): Double =
        if (item in sessionItems) evaluate(property) else property.doubleValue

    /** Applies the modifiers in the game's order of operations, with stacking penalties. */
    private fun apply(property: AttributeProperty<*>, base: Double, list: List<Modifier>): Double {
        // With no modifiers nothing is recorded in appliedEffects, so publish gives the property
        // an empty effect list.
        if (list.isEmpty()) return base
        var value = base
        val effects = mutableListOf<AppliedEffect>()
        // Operations are applied in the enum's declaration order. Each modifier's closure is
        // called once here.
        for (operation in Operation.entries) {
            val ofOperation = list.filter { it.operation == operation }.map { it to it.value() }
            if (ofOperation.isEmpty()) continue
            when (operation) {
                // Assignments: the last collected modifier wins.
                Operation.PRE_ASSIGN, Operation.POST_ASSIGN -> value = ofOperation.last().second
                Operation.ADD -> value += ofOperation.sumOf { it.second }
                Operation.SUBTRACT -> value -= ofOperation.sumOf { it.second }
                else -> {
                    // Unpenalized factors apply in full. Penalized ones are split into bonuses
                    // (above 1) and the rest, and each group is damped separately. Two penalized
                    // +10% modifiers give 1.1 × (1 + 0.1 × 0.869) ≈ 1.196.
                    val (penalized, free) = ofOperation.partition { it.first.isPenalized }
                    for ((_, magnitude) in free) value *= multiplier(operation, magnitude)
                    val factors = HashMap<Modifier, Double>()
                    for (group in penalized.groupBy { multiplier(operation, it.second) > 1 }.values) {
                        // The modifier furthest from 1 comes first and gets factor 1; weaker ones
                        // get smaller factors.
                        group.sortedByDescending { abs(multiplier(operation, it.second) - 1) }.forEachIndexed { index, (modifier, magnitude) ->
                            val factor = stackingPenalty(index)
                            factors[modifier] = factor
                            value *= 1 + (multiplier(operation, magnitude) - 1) * factor
                        }
                    }
                    // Records every modifier of this operation, penalized ones with their factor
                    // and free ones with 1.0. The continue then skips the generic recording below.
                    for ((modifier, magnitude) in ofOperation) {
                        effects += AppliedEffect(modifier.source, operation, magnitude, factors[modifier] ?: 1.0, modifier.isPenalized)
                    }
                    continue
                }
            }
            // Assign and additive operations are recorded unpenalized with factor 1.
            for ((modifier, magnitude) in ofOperation) effects += AppliedEffect(modifier.source, operation, magnitude, 1.0, false)
        }
        appliedEffects[property] = effects
        return value
    }

    /**
     * Every operation is turned into a factor: a divisor of 4 gives 0.25, and 0 gives 1 (no
     * change); ADD_PERCENT of -20 gives 0.8; other operations pass the magnitude through.
     */
    private fun multiplier(operation: Operation, magnitude: Double) = when (operation) {
        Operation.PRE_DIVIDE, Operation.POST_DIVIDE -> if (magnitude == 0.0) 1.0 else 1 / magnitude
        Operation.ADD_PERCENT -> 1 + magnitude / 100
        else -> magnitude
    }

    /** The items located in/on the domain item: the ship's modules and charges, or the pilot's implants and boosters. */
    private fun located(domain: Domain, item: EveItem<*>, fit: Fit): List<EveItem<*>> = when {
        // TARGET shares the ship's items, because remote modifiers are added with the affected fit
        // as fit.
        domain == Domain.SHIP || (domain == Domain.SELF && item is Ship) || domain == Domain.TARGET ->
            fit.modules.all.flatMap { listOfNotNull(it, it.loadedCharge) }
        domain == Domain.CHARACTER -> fit.implants.fitted + fit.boosters.fitted
        else -> emptyList()
    }

    /** The items a modifier of [item] (or, for projected ones, of a source affecting [fit]) reaches in [fit]. */
    private fun targets(modifier: AttributeModifier, item: EveItem<*>, fit: Fit): List<EveItem<*>> {
        // Candidates by function: a single item for ITEM, the drones and loaded charges for
        // OWNER_REQUIRED_SKILL, otherwise the items located in the domain.
        val candidates = when (modifier.func) {
            Func.ITEM -> listOfNotNull(
                when (modifier.domain) {
                    Domain.SELF -> item
                    Domain.SHIP, Domain.CHARACTER, Domain.TARGET -> fit.ship
                    // OTHER is the module's charge or the charge's module. If there is neither,
                    // listOfNotNull makes the list empty.
                    Domain.OTHER -> (item as? Module)?.loadedCharge ?: (item as? Charge)?.module
                }
            )
            Func.OWNER_REQUIRED_SKILL -> fit.drones.all + fit.modules.all.mapNotNull { it.loadedCharge }
            else -> located(modifier.domain, item, fit)
        }
        return when (modifier.func) {
            Func.LOCATION_GROUP -> candidates.filter { it.type.groupId == modifier.groupId }
            Func.LOCATION_REQUIRED_SKILL, Func.OWNER_REQUIRED_SKILL -> candidates.filter { it.requiresSkill(modifier.skillTypeId) }
            else -> candidates
        }
    }

    private fun effectsOf(item: EveItem<*>): List<Effect> = item.type.effectReferences.map { eveData.effects[it] }

    /** The modifiers of the fit's own items, skills and environments. */
    private fun addLocalModifiers(fit: Fit) {
        // Disabled implants and boosters contribute no modifiers.
        val items = fit.items.filter { item ->
            when (item) {
                is Implant -> item.enabled
                is Booster -> item.enabled
                else -> true
            }
        }
        // Skills are not in fit.items and are added here; skills at level 0 are skipped.
        for (item in items + fit.character.skillSet.skills.filter { it.level > 0 }) {
            // Modules and drones use their own state, charges follow their module, and every other
            // item is ranked as overloaded.
            val rank = when (item) {
                is ModuleOrDrone<*> -> item.stateRank
                is Charge -> item.module.stateRank
                else -> Module.State.OVERLOADED.ordinal
            }
            for (effect in effectsOf(item)) {
                // Projected and area effects are left to addRemoteModifiers and addWarfareBuffs;
                // TARGET-domain modifiers are skipped below for the same reason.
                if (effect.category.minStateRank > rank || effect.isProjected || effect.category == Effect.Category.AREA) continue
                for (modifier in effect.modifiers) {
                    if (modifier.domain != Domain.TARGET) addModifier(modifier, item, fit, fit)
                }
                if (item is Module) addSpecialModifiers(fit, item, effect)
            }
        }
    }

    /**
     * Adds the modifier of [item] (of [sourceFit]) to the properties it reaches in [fit], its value
     * times the pilot's level of the skill it is per level of.
     */
    private fun addModifier(
        modifier: AttributeModifier,
        item: EveItem<*>,
        sourceFit: Fit,
        fit: Fit,
        isHostile: Boolean = false,
        value: (() -> Double)? = null,
    ) {
        // The per-level skill is looked up in the source fit's skill set. A skill scales by its
        // own level, and other items by 1. A level of 0 drops the modifier.
        val level = when {
            modifier.perLevelOfSkillId != null -> sourceFit.character.skillSet.levelOf(modifier.perLevelOfSkillId!!)
            item is Skill -> item.level
            else -> 1
        }
        if (level == 0) return
        val source = item.property(modifier.modifyingAttribute)
        val resistance = if (isHostile) resistanceTo(fit, modifier.modifiedAttribute) else null
        val penalized = penalized(modifier.modifiedAttribute, modifier.operation, item)
        // Deferred: a -50 ADD_PERCENT with a resistance value of 0.6 becomes -30. An explicit
        // value skips both level scaling and resistance.
        val magnitude = value ?: {
            val raw = valueOf(item, source) * level
            if (resistance == null) raw else resisted(modifier.operation, raw, evaluate(resistance))
        }
        for (target in targets(modifier, item, fit)) {
            add(target.property(modifier.modifiedAttribute), Modifier(item, modifier.operation, penalized, magnitude))
        }
    }

    /** What the game computes in code rather than by modifiers: propulsion modules' speed boost and spool-up. */
    private fun addSpecialModifiers(fit: Fit, module: Module, effect: Effect) {
        // The speed boost is an ADD_PERCENT of speedFactor × thrust ÷ mass, read lazily so that
        // mass includes its own modifiers. For example, 100 × 1,000,000 ÷ 2,000,000 gives +50%.
        if (effect.name == "moduleBonusAfterburner" || effect.name == "moduleBonusMicrowarpdrive") {
            val speedFactor = module.property(attributes.speedFactor)
            val thrust = module.property(attributes.speedBoostFactor)
            val mass = fit.ship.property(attributes.mass)
            add(fit.ship.property(attributes.maxVelocity), Modifier(module, Operation.ADD_PERCENT, false) {
                evaluate(speedFactor) * evaluate(thrust) / evaluate(mass)
            })
        }
        val cycles = module.spoolupCycles
        // The damage multiplier becomes 1 + min(cycles × perCycle, max). With 3 cycles, 0.05 per
        // cycle and a max of 0.5, that is 1.15.
        if (cycles != null && effect.category == Effect.Category.ACTIVE && module.damageMultiplier != null) {
            val perCycle = module.property(attributes.damageMultiplierBonusPerCycle)
            val max = module.property(attributes.damageMultiplierBonusMax)
            add(module.property(attributes.damageMultiplier), Modifier(module, Operation.POST_MULTIPLY, false) {
                1 + minOf(evaluate(cycles) * evaluate(perCycle), evaluate(max))
            })
        }
    }

    /** The modifiers of the hostile and friendly modules and drones affecting the fit. */
    private fun addRemoteModifiers(fit: Fit) {
        for (remoteEffect in fit.hostileEffects + fit.friendlyEffects) {
            // Only modules at ACTIVE or above and active drone groups count. A group of 5 drones
            // yields 5 sources, each stacking on its own.
            val sources = remoteEffect.affectingModules.filter { it.state >= Module.State.ACTIVE } +
                remoteEffect.affectingDrones.filter { it.active }.flatMap { drone -> List(drone.amount) { drone } }
            for (source in sources) {
                for (effect in effectsOf(source)) {
                    if (effect.category.minStateRank > source.stateRank) continue
                    for (modifier in effect.modifiers) {
                        // Only TARGET-domain modifiers, with the remote fit's skills; hostile ones
                        // are resisted.
                        if (modifier.domain == Domain.TARGET) addModifier(modifier, source, remoteEffect.source, fit, remoteEffect.kind == RemoteEffect.Kind.HOSTILE)
                    }
                }
            }
        }
    }

    /** The target's resistance to hostile effects on the attribute, if it has one. */
    private fun resistanceTo(fit: Fit, attribute: Attribute<*>): AttributeProperty<Double>? = with(fit.electronicWarfare) {
        when (attribute) {
            attributes.maxVelocity -> stasisWebifierResistance
            attributes.signatureRadius -> targetPainterResistance
            attributes.maxTargetRange, attributes.scanResolution -> sensorDampenerResistance
            attributes.maxRange, attributes.falloff, attributes.trackingSpeed, attributes.explosionDelay, attributes.aoeCloudSize, attributes.aoeVelocity -> weaponDisruptionResistance
            else -> null
        }
    }

    /**
     * Additive magnitudes are scaled directly. For multipliers, only the deviation from 1 is
     * scaled: 0.5 with resistance 0.6 becomes 1 + (-0.5 × 0.6) = 0.7.
     */
    private fun resisted(operation: Operation, magnitude: Double, resistance: Double) = when (operation) {
        Operation.ADD_PERCENT, Operation.ADD, Operation.SUBTRACT -> magnitude * resistance
        Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY -> 1 + (magnitude - 1) * resistance
        else -> magnitude
    }

    /**
     * The command burst bonuses reaching the fit (of its own bursts and those of its command fits):
     * of each kind, only the strongest.
     */
    private fun addWarfareBuffs(fit: Fit) {
        // Keeps one charge per area effect, the one with the largest absolute value; on a tie the
        // first found is kept.
        val strongest = HashMap<Effect, Pair<Charge, Double>>()
        val bursts = fit.modules.all + fit.commandEffects.flatMap { it.affectingModules }
        for (module in bursts.filter { it.state >= Module.State.ACTIVE }) {
            val charge = module.loadedCharge ?: continue
            for (effect in effectsOf(charge)) {
                if (effect.category != Effect.Category.AREA) continue
                // The buff's strength is read from the first modifier's modifying attribute;
                // effects with no modifiers are skipped.
                val attribute = effect.modifiers.firstOrNull()?.modifyingAttribute ?: continue
                val value = valueOf(charge, charge.property(attribute))
                if (abs(value) > abs(strongest[effect]?.second ?: 0.0)) strongest[effect] = charge to value
            }
        }
        for ((effect, chargeAndValue) in strongest) {
            val (charge, value) = chargeAndValue
            // Stored straight into computed, so the buff property is never evaluated through
            // modifiers.
            computed[fit.warfareBuffs.property(effect.name)] = value
            // The chosen value is passed in fixed, so every modifier of the effect applies the
            // same strength.
            for (modifier in effect.modifiers) addModifier(modifier, charge, charge.module.fit, fit) { value }
        }
    }

    private fun publish() {
        // Regroups the recorded effects by source item, then by the property affected.
        val bySource = HashMap<EveItem<*>, MutableMap<AttributeProperty<*>, MutableList<AppliedEffect>>>()
        for ((property, effects) in appliedEffects) {
            for (effect in effects) bySource.getOrPut(effect.source) { LinkedHashMap() }.getOrPut(property) { mutableListOf() } += effect
        }
        for (item in sessionItems.keys) {
            for (property in item.allProperties) {
                // The fallback is only used for a property not evaluated by run.
                val value = computed[property] ?: evaluate(property)
                // Writes only when the value differs, so unchanged properties are not written.
                if (property.doubleValue != value) property.doubleValue = value
                val effects = appliedEffects[property].orEmpty()
                if (property.appliedEffects != effects) property.appliedEffects = effects
            }
        }
        for (fit in fits) {
            for (property in fit.warfareBuffs.properties) {
                // Buffs not found in this run are reset to 0.
                val value = computed[property] ?: 0.0
                if (property.doubleValue != value) property.doubleValue = value
            }
        }
        // Includes sources outside the session, such as remote modules, so their effect lists
        // reflect this run; items with no effects get an empty map.
        for (item in sessionItems.keys + bySource.keys) {
            val effects = bySource[item].orEmpty()
            if (item.appliedEffects != effects) item.appliedEffects = effects
        }
    }

    /**
     * stackingPenalty gives 1 at index 0, about 0.869 at 1 and about 0.571 at 2.
     */
    private companion object {
        /** The stacking penalty of the n-th strongest (from 0) penalized modifier: exp(-(n / 2.67)^2). */
        fun stackingPenalty(index: Int) = exp(-(index / 2.67).pow(2))
    }
}
