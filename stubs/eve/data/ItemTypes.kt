// Replacement for the game data library (eve.data): the item types and their parts.
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * What every item type has, as read from the data file.
 */
internal class TypeBase(
    val itemId: Int,
    val name: String,
    val group: TypeGroup,
    val race: Race?,
    val marketGroup: MarketGroup?,
    val metaGroupId: Int?,
    val variationParentTypeId: Int?,
    val volume: Double,
    val attributeValues: AttributeValues,
    val effectReferences: List<EffectRef>,
    val traits: Traits?,
    val description: String?,
)

/**
 * An item type of the game. Its attribute values are the base values the fitting engine starts
 * from; its effects say how it modifies other items.
 */
sealed class EveItemType(internal val base: TypeBase, internal val attributes: Attributes) {
    val itemId: Int get() = base.itemId
    val name: String get() = base.name
    val group: TypeGroup get() = base.group
    val groupId: Int get() = base.group.id
    val category: Category get() = base.group.category
    val race: Race? get() = base.race
    val marketGroup: MarketGroup? get() = base.marketGroup
    val metaGroupId: Int? get() = base.metaGroupId
    val variationParentTypeId: Int? get() = base.variationParentTypeId
    val volume: Double get() = base.volume
    open val attributeValues: AttributeValues get() = base.attributeValues
    val effectReferences: List<EffectRef> get() = base.effectReferences
    val traits: Traits? get() = base.traits
    val description: String? get() = base.description
    val iconId: Int? get() = category.iconId

    /** Whether the icon is a rendering of the item (ships, drones) rather than a drawn icon. */
    val isIconRendering: Boolean get() = this is ShipType || this is DroneType

    val metaLevel: Int? get() = attributeValueOrNull(attributes.metaLevel)

    /** The mutation, if this is a mutated item type. */
    open val mutation: Mutation? get() = null

    val requiredSkills: List<SkillRequirement> by lazy {
        with(attributes) {
            listOf(requiredSkill1 to requiredSkill1Level, requiredSkill2 to requiredSkill2Level, requiredSkill3 to requiredSkill3Level)
                .mapNotNull { (skill, level) ->
                    attributeValueOrNull(skill)?.let { SkillRequirement(it, attributeValueOrNull(level) ?: 1) }
                }
        }
    }

    /** The level of the given skill this item type requires, or null if it doesn't require it. */
    fun requiredSkillLevel(skillId: Int): Int? = requiredSkills.firstOrNull { it.skillId == skillId }?.level

    fun hasAttribute(attribute: Attribute<*>): Boolean = attributeValues.has(attribute)

    fun <T : Any> attributeValueOrNull(attribute: Attribute<T>): T? = attributeValues.getValueOrNull(attribute)

    fun <T : Any> attributeValue(attribute: Attribute<T>): T = attributeValues.getValue(attribute)

    protected fun <T : Any> attr(attribute: Attributes.() -> Attribute<T>): T? = attributeValueOrNull(attributes.attribute())

    protected fun double(attribute: Attributes.() -> Attribute<Double>): Double = attributeValue(attributes.attribute())

    override fun toString() = name
}

/**
 * A module or drone type: an item type that can apply effects to another fit.
 */
sealed class ModuleOrDroneType(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes)

/**
 * The mutation of a mutated item type: the mutaplasmid and base type it was made from, and the
 * mutated attribute values.
 */
class Mutation(
    val mutaplasmid: Mutaplasmid,
    val baseType: EveItemType,
    val name: String,
    val valueByAttribute: Map<Attribute<*>, Double>,
)

enum class ItemSize(val id: Int) {
    SMALL(1),
    MEDIUM(2),
    LARGE(3),
    CAPITAL(4);

    companion object {
        fun byId(id: Int?): ItemSize? = entries.firstOrNull { it.id == id }
    }
}

enum class DamageType(val displayName: String) {
    EM("EM"),
    THERMAL("Thermal"),
    KINETIC("Kinetic"),
    EXPLOSIVE("Explosive");

    val displayNameLowercase: String get() = if (this == EM) displayName else displayName.lowercase()
}

enum class SensorType(val displayName: String, val shortDisplayName: String) {
    RADAR("Radar", "Radar"),
    LADAR("Ladar", "Ladar"),
    MAGNETOMETRIC("Magnetometric", "Magnet."),
    GRAVIMETRIC("Gravimetric", "Grav.");

    override fun toString() = displayName
}

/**
 * The race whose ships use this sensor type.
 */
fun EveData.getRace(sensorType: SensorType): Race = when (sensorType) {
    SensorType.RADAR -> races.amarr
    SensorType.LADAR -> races.minmatar
    SensorType.MAGNETOMETRIC -> races.gallente
    SensorType.GRAVIMETRIC -> races.caldari
}

context(EveData)
val SensorType.race: Race
    @JvmName("raceOf") get() = getRace(this)

enum class ModuleSlotType {
    HIGH,
    MEDIUM,
    LOW,
    RIG;
}

data class ModuleSlot(val type: ModuleSlotType, val index: Int)

class SkillRequirement(val skillId: Int, val level: Int) {
    override fun toString() = "SkillRequirement($skillId, $level)"
}

class ShipType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    class Slots(val high: Int, val medium: Int, val low: Int, val rig: Int, val subsystem: Int) {
        val med: Int get() = medium

        operator fun get(slotType: ModuleSlotType) = when (slotType) {
            ModuleSlotType.HIGH -> high
            ModuleSlotType.MEDIUM -> medium
            ModuleSlotType.LOW -> low
            ModuleSlotType.RIG -> rig
        }
    }

    class Fitting(val slots: Slots, val turretHardpoints: Int, val launcherHardpoints: Int, val power: Double, val rigSize: ItemSize?)

    class Sensors(val type: SensorType)

    class Targeting(val sensors: Sensors)

    class Propulsion(val mass: Double)

    val fitting: Fitting by lazy {
        Fitting(
            slots = Slots(
                high = attr { hiSlots } ?: 0,
                medium = attr { medSlots } ?: 0,
                low = attr { lowSlots } ?: 0,
                rig = attr { upgradeSlotsLeft } ?: 0,
                subsystem = attr { maxSubSystems } ?: 0,
            ),
            turretHardpoints = attr { turretSlotsLeft } ?: 0,
            launcherHardpoints = attr { launcherSlotsLeft } ?: 0,
            power = double { powerOutput },
            rigSize = ItemSize.byId(attr { rigSize }),
        )
    }

    /** The ship's sensor type is the one of its strongest sensor strength. */
    val targeting: Targeting by lazy {
        Targeting(Sensors(SensorType.entries.maxBy { attributeValueOrNull(attributes.sensorStrength[it]) ?: 0.0 }))
    }

    val propulsion: Propulsion by lazy { Propulsion(double { mass }) }

    val usesSubsystems: Boolean get() = fitting.slots.subsystem > 0

    val hasTacticalModes: Boolean get() = hasAttribute(attributes.tacticalModeType)

    /**
     * Whether a module of the given type can be fitted to this ship, ignoring the fitting resources
     * (and, for ships whose subsystems give the slots, the slots).
     */
    fun canFit(moduleType: ModuleType): Boolean {
        if (moduleType.slotType == ModuleSlotType.RIG && moduleType.rigSize != fitting.rigSize) return false
        if (!usesSubsystems) {
            if (fitting.slots[moduleType.slotType] == 0) return false
            if (moduleType.takesTurretHardpoint && fitting.turretHardpoints == 0) return false
            if (moduleType.takesLauncherHardpoint && fitting.launcherHardpoints == 0) return false
        }
        val groups = moduleType.canFitShipGroups
        val types = moduleType.canFitShipTypes
        return (groups.isEmpty() && types.isEmpty()) || groupId in groups || itemId in types
    }
}

class ModuleType internal constructor(
    base: TypeBase,
    attributes: Attributes,
    /** The slot the module goes into (from its hiPower, medPower, loPower or rigSlot effect). */
    val slotType: ModuleSlotType,
    private val effectNames: Set<String>,
    private val effectCategories: Set<Effect.Category>,
    override val mutation: Mutation? = null,
    private val mutatedValues: AttributeValues? = null,
) : ModuleOrDroneType(base, attributes) {
    override val attributeValues: AttributeValues get() = mutatedValues ?: super.attributeValues

    val takesTurretHardpoint: Boolean get() = "turretFitted" in effectNames
    val takesLauncherHardpoint: Boolean get() = "launcherFitted" in effectNames

    /** Whether the module can be activated (it has an effect that applies while active). */
    val isActivable: Boolean get() = effectCategories.any { it.minStateRank == 2 }

    val isOverloadable: Boolean get() = Effect.Category.OVERLOAD in effectCategories

    fun isRig(): Boolean = slotType == ModuleSlotType.RIG

    val rigSize: ItemSize? get() = if (isRig()) ItemSize.byId(attr { rigSize }) else null
    val chargeSize: ItemSize? get() = ItemSize.byId(attr { chargeSize })
    val canLoadCharges: Boolean get() = chargeGroupIds.isNotEmpty()
    val chargesConsumed: Int? get() = attr { chargeRate }
    val chargeGroupIds: Set<Int>
        get() = with(attributes) { listOf(chargeGroup1, chargeGroup2, chargeGroup3, chargeGroup4, chargeGroup5).mapNotNull { attributeValueOrNull(it) }.toSet() }
    val capacity: Double get() = double { capacity }
    val cpuNeed: Double? get() = attr { cpu }
    val powerNeed: Double? get() = attr { power }
    val calibrationNeed: Double? get() = attr { upgradeCost }
    val canFitShipGroups: Set<Int>
        get() = with(attributes) { listOf(canFitShipGroup1, canFitShipGroup2, canFitShipGroup3, canFitShipGroup4).mapNotNull { attributeValueOrNull(it) }.toSet() }
    val canFitShipTypes: Set<Int>
        get() = with(attributes) { listOf(canFitShipType1, canFitShipType2, canFitShipType3, canFitShipType4).mapNotNull { attributeValueOrNull(it) }.toSet() }

    fun canLoadCharge(chargeType: ChargeType): Boolean =
        chargeType.groupId in chargeGroupIds && chargeType.volume <= capacity &&
            (chargeSize == null || chargeType.chargeSize == null || chargeType.chargeSize == chargeSize)

    /**
     * A copy of this module type, mutated by [mutaplasmid] to the given attribute values.
     */
    fun mutated(mutaplasmid: Mutaplasmid, name: String, valueByAttribute: Map<Attribute<*>, Double>): ModuleType {
        val base = mutation?.baseType as ModuleType? ?: this
        val values = base.attributeValues.associate { it.attributeId to it.value } + valueByAttribute.mapKeys { it.key.id }
        return ModuleType(
            base.base, attributes, slotType, effectNames, effectCategories,
            Mutation(mutaplasmid, base, name, valueByAttribute),
            AttributeValues(values.map { AttributeValue(it.key, it.value) })
        )
    }
}

class ChargeType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    val chargeSize: ItemSize? get() = ItemSize.byId(attr { chargeSize })

    val damage: ValueByEnum<DamageType, Double> get() = valueByEnum { attributeValueOrNull(attributes.damageByType[it]) ?: 0.0 }

    /** The total damage of one charge, or null if it does no damage. */
    val totalDamage: Double? get() = damage.values.sum().takeIf { it > 0 }

    val primaryDamageType: DamageType? get() = DamageType.entries.maxBy { damage[it] }.takeIf { totalDamage != null }

    /** The capacitor energy a capacitor booster charge gives. */
    val capacitorBonus: Double? get() = attr { capacitorBonus }

    /** Null for charges that aren't crystals; false for crystals that never wear out. */
    val crystalGetsDamaged: Boolean? get() = attr { crystalsGetDamaged }
    val crystalVolatilityChance: Double? get() = attr { crystalVolatilityChance }
    val crystalVolatilityDamage: Double? get() = attr { crystalVolatilityDamage }
}

class DroneType internal constructor(base: TypeBase, attributes: Attributes) : ModuleOrDroneType(base, attributes)

/** The drone bandwidth one drone of this type uses. */
val DroneType.bandwidthUsed: Double
    get() = attributeValue(attributes.droneBandwidthUsed)

class ImplantType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    val slot: Int get() = attr { implantness } ?: 0

    /** The bonus to a character attribute, for attribute-enhancing implants. */
    val skillLearningBonus: Int? get() = attributes.learningBonuses.firstNotNullOfOrNull { attributeValueOrNull(it) }
}

class BoosterType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    val slot: Int get() = attr { boosterness } ?: 0
}

/**
 * A skill. Its effects' modifiers scale with the trained level (see [AttributeModifier.perLevelOfSkillId]).
 */
class SkillType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes)

class SubsystemType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    enum class Kind(val slotId: Int, val displayName: String) {
        CORE(125, "Core"),
        DEFENSIVE(126, "Defensive"),
        OFFENSIVE(127, "Offensive"),
        PROPULSION(128, "Propulsion");
    }

    val kind: Kind get() = Kind.entries.first { it.slotId == attr { subSystemSlot } }
    val shipTypeId: Int get() = attr { fitsToShipType } ?: 0
}

class TacticalModeType internal constructor(base: TypeBase, attributes: Attributes, val shipTypeId: Int) : EveItemType(base, attributes) {
    enum class Kind {
        DEFENSE,
        PROPULSION,
        SHARPSHOOTER;
    }

    val kind: Kind get() = Kind.entries.first { name.contains(it.name, ignoreCase = true) }
}

class EnvironmentType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes)

/**
 * An item type of no other kind (e.g. filaments, commodities).
 */
open class MiscItemType internal constructor(base: TypeBase, attributes: Attributes) : EveItemType(base, attributes) {
    val maximumShipsJumped: Int? get() = attr { maxShipsJumped }
}

class MaterialType internal constructor(base: TypeBase, attributes: Attributes) : MiscItemType(base, attributes)

/**
 * A mutaplasmid: which types it mutates and the range (as multipliers of the base value) of each
 * attribute it mutates.
 */
class Mutaplasmid internal constructor(
    base: TypeBase,
    attributes: Attributes,
    val targetTypeIds: Set<Int>,
    val attributeMutations: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
) : MiscItemType(base, attributes)

/**
 * A set of pirate implants of one grade (e.g. "High-grade Crystal").
 */
class PirateImplantSet(val name: String, val grade: String, val implants: List<ImplantType>) {
    val displayName: String get() = "$grade $name"

    override fun toString() = displayName
}

/**
 * The implant types, with their pirate sets.
 */
class ImplantTypes internal constructor(all: List<ImplantType>) : List<ImplantType> by all {
    val pirateSets: List<PirateImplantSet> =
        all.filter { it.name.contains("-grade ") && it.name.split(' ').size == 3 }
            .groupBy { it.name.substringBefore(" ", "") to it.name.split(' ')[1] }
            .filter { it.value.size > 1 }
            .map { (key, implants) -> PirateImplantSet(key.second, key.first, implants) }
}

/**
 * The amount mined per cycle by a mining module or drone, and what is lost to residue.
 */
class MiningInfo(
    val volumePerCycle: Double,
    val residueVolumeMultiplier: Double,
    val residueProbability: Double,
)

/**
 * The bonuses of a ship (or a tactical destroyer's modes etc.), as shown to the user.
 */
class Traits(
    /** Bonuses per skill level, by skill id. */
    val perSkill: Map<Int, List<Bonus>>,
    val role: List<Bonus>,
    val misc: List<Bonus>,
)

/** One bonus line; [text] may contain simple style tags. */
class Bonus(val value: BonusValue?, val text: String)

class BonusValue(val amount: Double, val unit: BonusUnit)

enum class BonusUnit {
    METERS,
    KILOGRAMS,
    MULTIPLY,
    PERCENT,
    NUMBER,
}
