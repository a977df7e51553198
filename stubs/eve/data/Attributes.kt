// Replacement for the game data library (eve.data): attributes, effects and their modifiers.
package eve.data

import eve.data.utils.valueByEnum

/**
 * A dogma attribute. [T] is the type its values are read as (Double, Int or Boolean); values are
 * stored as doubles.
 */
class Attribute<T : Any> internal constructor(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unit: AttributeUnit?,
    val highIsGood: Boolean,
    /** False for attributes whose multiplicative modifiers are stacking penalized. */
    val isStackable: Boolean,
    val defaultValue: Double,
    private val fromDouble: (Double) -> T,
) {
    val isStackingPenalized: Boolean get() = !isStackable

    fun valueFromDouble(value: Double): T = fromDouble(value)

    override fun toString() = name
}

/**
 * The game's attribute units, by their unit ids.
 */
enum class AttributeUnit(val id: Int, val symbol: String) {
    METERS(1, "m"),
    KILOGRAMS(2, "kg"),
    SECONDS(3, "s"),
    VOLUME(9, "m3"),
    VELOCITY(11, "m/s"),
    MILLISECONDS(101, "s"),
    MILLIMETERS(102, "mm"),
    MULTIPLIER(104, "x"),
    PERCENTAGE(105, "%"),
    CPU(106, "tf"),
    POWER(107, "MW"),
    INVERSE_ABSOLUTE_PERCENT(108, "%"),
    MODIFIER_PERCENT(109, "%"),
    INVERSED_MODIFIER_PERCENT(111, "%"),
    RADIANS_PER_SECOND(112, "rad/s"),
    HITPOINTS(113, "HP"),
    CAPACITOR_UNITS(114, "GJ"),
    GROUP_ID(115, ""),
    TYPE_ID(116, ""),
    SIZE_CLASS(117, ""),
    ATTRIBUTE_ID(119, ""),
    POINTS(120, "points"),
    REAL_PERCENT(121, "%"),
    FITTING_SLOTS(122, ""),
    TRUE_TIME(123, "s"),
    MODIFIER_RELATIVE_PERCENT(124, "%"),
    ABSOLUTE_PERCENT(127, "%"),
    DRONE_BANDWIDTH(128, "Mbit/s"),
    BOOLEAN(137, ""),
    UNITS(138, "units"),
    BONUS(139, "+"),
    LEVEL(140, "Level"),
    HARDPOINTS(141, ""),
    SENSOR_STRENGTH(143, "points"),
    WARP_SPEED(1000, "AU/s");

    companion object {
        private val byId = entries.associateBy { it.id }

        fun byId(id: Int): AttributeUnit? = byId[id]
    }
}

/**
 * The value of one attribute of an item type.
 */
class AttributeValue(val attributeId: Int, val value: Double)

/**
 * The attribute values of an item type.
 */
class AttributeValues(values: List<AttributeValue>) : List<AttributeValue> by values {
    private val valueById = values.associate { it.attributeId to it.value }

    fun has(attribute: Attribute<*>) = attribute.id in valueById

    /** The value, or the attribute's default value when the item type doesn't have it. */
    fun getDoubleValue(attribute: Attribute<*>): Double = valueById[attribute.id] ?: attribute.defaultValue

    fun <T : Any> getValueOrNull(attribute: Attribute<T>): T? = valueById[attribute.id]?.let(attribute::valueFromDouble)

    fun <T : Any> getValue(attribute: Attribute<T>): T = attribute.valueFromDouble(getDoubleValue(attribute))
}

/**
 * A reference to an [Effect]; look it up with [EveData.effects].
 */
@JvmInline
value class EffectRef(val id: Int)

/**
 * A dogma effect: when it applies ([category]) and what it does ([modifiers]).
 */
class Effect internal constructor(
    val id: Int,
    val name: String,
    val category: Category,
    /** Whether the effect is projected on a hostile target (e.g. webs, neutralizers, ECM). */
    val isOffensive: Boolean,
    /** Whether the effect is projected on a friendly target (e.g. remote repairs, remote boosts). */
    val isAssistance: Boolean,
    val modifiers: List<AttributeModifier>,
) {
    /** Whether the effect applies to a target (a remote effect), rather than to the fit itself. */
    val isProjected: Boolean get() = category == Category.TARGET

    /**
     * Under which state of the item the effect applies; the game's effect category ids in order.
     */
    enum class Category {
        /** Passive: applies whenever the item is fitted (or the skill trained, the implant plugged in). */
        ALWAYS,

        /** Applies while the module is active. */
        ACTIVE,

        /** Applies to the module's target while the module is active. */
        TARGET,

        /** Applies to everything in range while the module is active (e.g. smartbombs, bursts). */
        AREA,

        /** Applies while the module is online (or active or overloaded). */
        ONLINE,

        /** Applies while the module is overloaded. */
        OVERLOAD,

        DUNGEON,

        /** A system-wide effect (environments, e.g. wormhole or abyssal weather). */
        SYSTEM;

        /** Whether the effect applies in a module state of the given rank (0 offline .. 3 overloaded). */
        val minStateRank: Int
            get() = when (this) {
                ALWAYS, DUNGEON, SYSTEM -> 0
                ONLINE -> 1
                ACTIVE, TARGET, AREA -> 2
                OVERLOAD -> 3
            }
    }

    override fun toString() = name
}

/**
 * One modification of an attribute by an effect: the value of [modifyingAttribute] of the effect's
 * owner changes [modifiedAttribute] of the affected items by [operation].
 *
 * The affected items are the [domain] item itself ([Func.ITEM]), or the items located in/on the
 * domain item ([Func.LOCATION]), optionally only those of group [groupId] ([Func.LOCATION_GROUP])
 * or requiring skill [skillTypeId] ([Func.LOCATION_REQUIRED_SKILL]), or the items owned by the
 * character requiring skill [skillTypeId] ([Func.OWNER_REQUIRED_SKILL]: drones, charges, missiles).
 * Multiplicative operations on attributes that are not stackable are stacking penalized.
 */
class AttributeModifier internal constructor(
    val modifiedAttribute: Attribute<*>,
    val modifyingAttribute: Attribute<*>,
    val operation: Operation,
    val domain: Domain,
    val func: Func,
    val groupId: Int?,
    val skillTypeId: Int?,
    /**
     * If not null, the modifying value is multiplied by the pilot's trained level of this skill
     * (skill effects name their own skill; ship bonuses name the ship's hull skill).
     */
    val perLevelOfSkillId: Int?,
) {
    enum class Domain {
        /** The item carrying the effect. */
        SELF,

        /** The ship the item is fitted to (or the ship itself). */
        SHIP,

        /** The pilot. */
        CHARACTER,

        /** The item's "other": a module's loaded charge, or a charge's launcher. */
        OTHER,

        /** The target of a projected effect (remote effects, command bursts on fleet members). */
        TARGET,
    }

    enum class Func {
        ITEM,
        LOCATION,
        LOCATION_GROUP,
        LOCATION_REQUIRED_SKILL,
        OWNER_REQUIRED_SKILL,
    }

    /**
     * The game's operations, in the order they are applied.
     */
    enum class Operation(val id: Int) {
        PRE_ASSIGN(-1),
        PRE_MULTIPLY(0),
        PRE_DIVIDE(1),
        ADD(2),
        SUBTRACT(3),
        POST_MULTIPLY(4),
        POST_DIVIDE(5),

        /** Post percent: multiplies by (1 + value/100). */
        ADD_PERCENT(6),
        POST_ASSIGN(7);

        /** Whether this operation is stacking penalized on a non-stackable attribute. */
        val isPenalizable: Boolean
            get() = this == PRE_MULTIPLY || this == PRE_DIVIDE || this == POST_MULTIPLY || this == POST_DIVIDE || this == ADD_PERCENT

        companion object {
            fun byId(id: Int) = entries.first { it.id == id }
        }
    }
}

/**
 * The effects, by [EffectRef].
 */
class Effects internal constructor(all: Collection<Effect>) {
    private val byId = all.associateBy { it.id }

    operator fun get(ref: EffectRef): Effect = byId.getValue(ref.id)
}

/**
 * All the attributes, with the ones the program and the fitting engine read by name.
 */
class Attributes internal constructor(private val rows: Map<Int, AttributeRow>) {
    private val byId = mutableMapOf<Int, Attribute<*>>()

    private fun <T : Any> make(id: Int, conv: (Double) -> T): Attribute<T> {
        @Suppress("UNCHECKED_CAST")
        byId[id]?.let { return it as Attribute<T> }
        val row = rows.getValue(id)
        return Attribute(id, row.name, row.displayName, AttributeUnit.byId(row.unitId), row.highIsGood, row.stackable, row.defaultValue, conv)
            .also { byId[id] = it }
    }

    private fun double(id: Int) = make(id) { it }
    private fun int(id: Int) = make(id) { it.toInt() }
    private fun bool(id: Int) = make(id) { it != 0.0 }
    private fun byDamage(em: Attribute<Double>, th: Attribute<Double>, kin: Attribute<Double>, exp: Attribute<Double>) =
        valueByEnum<DamageType, Attribute<Double>> {
            when (it) { DamageType.EM -> em; DamageType.THERMAL -> th; DamageType.KINETIC -> kin; DamageType.EXPLOSIVE -> exp }
        }
    private fun sensors(radar: Int, ladar: Int, magnetometric: Int, gravimetric: Int) =
        valueByEnum<SensorType, Attribute<Double>> {
            when (it) { SensorType.RADAR -> double(radar); SensorType.LADAR -> double(ladar); SensorType.MAGNETOMETRIC -> double(magnetometric); SensorType.GRAVIMETRIC -> double(gravimetric) }
        }

    // Basics
    val mass = double(4)
    val hp = double(9)
    val structureHp = hp
    val powerOutput = double(11)
    val lowSlots = int(12)
    val medSlots = int(13)
    val hiSlots = int(14)
    val capacitorNeed = double(6)
    val power = double(30)
    val maxVelocity = double(37)
    val capacity = double(38)
    val cpuOutput = double(48)
    val cpu = double(50)
    val speed = double(51)
    val maxRange = double(54)
    val rechargeRate = double(55)
    val chargeRate = int(56)
    val damageMultiplier = double(64)
    val armorDamageAmount = double(84)
    val shieldBonus = double(68)
    val structureDamageAmount = double(83)
    val agility = double(70)
    val duration = double(73)
    val maxTargetRange = double(76)
    val miningAmount = double(77)
    val powerTransferAmount = double(90)
    val energyNeutralizerAmount = double(97)
    val warpScrambleStrength = double(105)
    val emDamage = double(114)
    val explosiveDamage = double(116)
    val kineticDamage = double(117)
    val thermalDamage = double(118)
    val maxGroupActive = int(763)
    val maxGroupOnline = int(978)
    val falloff = double(158)
    val trackingSpeed = double(160)
    val volume = double(161)
    val chargeSize = int(128)
    val metaLevel = int(633)
    val chargeGroup1 = int(604)
    val chargeGroup2 = int(605)
    val chargeGroup3 = int(606)
    val chargeGroup4 = int(609)
    val chargeGroup5 = int(610)
    val rigSize = int(1547)
    val upgradeCapacity = double(1132)
    val upgradeCost = double(1153)
    val upgradeSlotsLeft = int(1154)
    val turretSlotsLeft = int(102)
    val launcherSlotsLeft = int(101)
    val reloadTime = double(1795)
    val crystalVolatilityChance = double(783)
    val crystalVolatilityDamage = double(784)
    val crystalsGetDamaged = bool(786)

    // Skills
    val requiredSkill1 = int(182)
    val requiredSkill2 = int(183)
    val requiredSkill3 = int(184)
    val requiredSkill1Level = int(277)
    val requiredSkill2Level = int(278)
    val requiredSkill3Level = int(279)

    // Defense
    val shieldCapacity = double(263)
    val shieldHp = shieldCapacity
    val armorHp = double(265)
    val shieldRechargeRate = double(479)
    val armorEmDamageResonance = double(267)
    val armorExplosiveDamageResonance = double(268)
    val armorKineticDamageResonance = double(269)
    val armorThermalDamageResonance = double(270)
    val shieldEmDamageResonance = double(271)
    val shieldExplosiveDamageResonance = double(272)
    val shieldKineticDamageResonance = double(273)
    val shieldThermalDamageResonance = double(274)
    val emDamageResonance = double(113)
    val explosiveDamageResonance = double(111)
    val kineticDamageResonance = double(109)
    val thermalDamageResonance = double(110)
    val shieldResonance = byDamage(shieldEmDamageResonance, shieldThermalDamageResonance, shieldKineticDamageResonance, shieldExplosiveDamageResonance)
    val armorResonance = byDamage(armorEmDamageResonance, armorThermalDamageResonance, armorKineticDamageResonance, armorExplosiveDamageResonance)
    val structureResonance = byDamage(emDamageResonance, thermalDamageResonance, kineticDamageResonance, explosiveDamageResonance)
    val damageByType = byDamage(emDamage, thermalDamage, kineticDamage, explosiveDamage)
    val emDamageResistanceBonus = double(984)
    val explosiveDamageResistanceBonus = double(985)
    val kineticDamageResistanceBonus = double(986)
    val thermalDamageResistanceBonus = double(987)
    val resistanceBonus = byDamage(emDamageResistanceBonus, thermalDamageResistanceBonus, kineticDamageResistanceBonus, explosiveDamageResistanceBonus)
    val shieldEmDamageResistanceBonus = double(1489)
    val shieldExplosiveDamageResistanceBonus = double(1490)
    val shieldKineticDamageResistanceBonus = double(1491)
    val shieldThermalDamageResistanceBonus = double(1492)
    val shieldResistanceBonus = byDamage(shieldEmDamageResistanceBonus, shieldThermalDamageResistanceBonus, shieldKineticDamageResistanceBonus, shieldExplosiveDamageResistanceBonus)
    val armorEmDamageResistanceBonus = double(1465)
    val armorExplosiveDamageResistanceBonus = double(1466)
    val armorKineticDamageResistanceBonus = double(1467)
    val armorThermalDamageResistanceBonus = double(1468)
    val armorResistanceBonus = byDamage(armorEmDamageResistanceBonus, armorThermalDamageResistanceBonus, armorKineticDamageResistanceBonus, armorExplosiveDamageResistanceBonus)
    val shieldHpBonus = double(72)
    val shieldHitpointsMultiplier = double(146)
    val armorHpBonus = double(335)
    val armorHpBonusAdd = double(1159)
    val armorHpMultiplier = double(148)
    val capacitorCapacityMultiplier = double(147)
    val chargedArmorDamageMultiplier = double(1886)

    // Capacitor
    val capacitorCapacity = double(482)
    val capacitorCapacityBonus = double(67)
    val capacitorBonus = capacitorCapacityBonus

    // Targeting and sensors
    val signatureRadius = double(552)
    val scanResolution = double(564)
    val maxLockedTargets = int(192)
    val sensorStrength = sensors(208, 209, 210, 211)
    val sensorStrengthBonus = sensors(1027, 1028, 1029, 1030)
    val ecmStrength = sensors(241, 239, 240, 238)
    val maxTargetRangeBonus = double(309)
    val scanResolutionBonus = double(566)
    val signatureRadiusBonus = double(554)

    // Propulsion
    val speedFactor = double(20)
    val speedBoostFactor = double(567)
    val massAddition = double(796)
    val maxVelocityBonus = double(306)
    val speedFactorBonus = double(1270)
    val warpSpeedMultiplier = double(600)
    val baseWarpSpeed = double(1281)
    val warpCapacitorNeed = double(153)
    val agilityMultiplier = double(169)
    val maxVelocityMultiplier = double(1810)
    val mjdShipJumpCap = int(2066)
    val mjfgRadius = double(2067)

    // Weapons
    val weaponRangeMultiplier = double(120)
    val trackingSpeedMultiplier = double(244)
    val maxRangeBonus = double(351)
    val falloffBonus = double(349)
    val trackingSpeedBonus = double(767)
    val explosionDelay = double(281)
    val missileFlightTime = explosionDelay
    val explosionDelayBonus = double(596)
    val aoeCloudSize = double(654)
    val aoeVelocity = double(653)
    val aoeCloudSizeBonus = double(848)
    val aoeVelocityBonus = double(847)
    val missileVelocityBonus = double(547)
    val missileFlightTimeBonus = double(557)
    val explosionRadiusBonus = aoeCloudSizeBonus
    val explosionVelocityBonus = aoeVelocityBonus
    val droneDamageBonus = double(1255)
    val spoolupCycles = double(2821)
    val maxSpoolupCycles = spoolupCycles
    val damageMultiplierBonusPerCycle = double(2733)
    val damageMultiplierBonusMax = double(2734)

    // Drones
    val droneCapacity = double(283)
    val droneBandwidth = double(1271)
    val droneBandwidthUsed = double(1272)
    val maxActiveDrones = int(352)
    val droneControlDistance = double(458)

    // Electronic warfare
    val warpDisruptionStrength = warpScrambleStrength

    // Repairs
    val shieldBonusMultiplier = double(548)

    // Command bursts
    val warfareBuff1Value = double(2469)
    val buffDuration = double(2535)

    // Fitting restrictions
    val canFitShipGroup1 = int(1298)
    val canFitShipGroup2 = int(1299)
    val canFitShipGroup3 = int(1300)
    val canFitShipGroup4 = int(1301)
    val canFitShipType1 = int(1302)
    val canFitShipType2 = int(1303)
    val canFitShipType3 = int(1304)
    val canFitShipType4 = int(1305)
    val maxShipsJumped = int(2578)
    val implantness = int(331)
    val boosterness = int(1087)
    val subSystemSlot = int(1366)
    val fitsToShipType = int(1380)
    val maxSubSystems = int(1367)
    val tacticalModeType = int(1981)

    // Mining, salvaging, hacking
    val miningWasteProbability = double(3154)
    val miningWastedVolumeMultiplier = double(3153)
    val accessDifficultyBonus = double(902)
    val virusCoherence = double(1909)
    val virusStrength = double(1910)
    val virusElementSlots = int(1911)
    val learningBonuses = (175..179).map { int(it) }

    init {
        // Every other attribute is read as a Double.
        for (id in rows.keys) double(id)
    }

    operator fun get(id: Int): Attribute<*> = byId.getValue(id)

    fun getOrNull(id: Int): Attribute<*>? = byId[id]

    private val byName: MutableMap<String, Attribute<*>> = byId.values.associateByTo(HashMap()) { it.name }

    /** The attribute of the given name, read as a Double; null if the data has none. */
    @Suppress("UNCHECKED_CAST")
    fun named(name: String): Attribute<Double>? = synchronized(byName) { byName[name] as Attribute<Double>? }

    /**
     * The attribute of the given name, or, if the data has none, a new attribute (with an id
     * above all the data's ids) that the fitting engine uses for values of its own.
     */
    fun namedOrEngine(name: String, defaultValue: Double = 0.0): Attribute<Double> = synchronized(byName) {
        named(name) ?: Attribute(ENGINE_ATTRIBUTE_IDS + byName.size, name, null, null, true, true, defaultValue) { it }
            .also { byName[name] = it }
    }

    companion object {
        private const val ENGINE_ATTRIBUTE_IDS = 1_000_000
    }
}

internal class AttributeRow(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unitId: Int,
    val highIsGood: Boolean,
    val stackable: Boolean,
    val defaultValue: Double,
)
