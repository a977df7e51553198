package ixlavik.tournaments

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.TypeGroup
import eve.data.typeid.isArmorRepairer
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import eve.data.typeid.isRemoteStructureRepairer
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.PackForBattleConfiguration

/**
 * The rules of a tournament: which ships make a legal composition, and what may be fitted to them.
 */
class TournamentRules(val compositionRules: CompositionRules, val fittingRules: FittingRules) {

    sealed interface CompositionRules {
        /**
         * Whether each ship of the composition is legal in it; empty slots are legal.
         */
        fun compositionShipsLegality(composition: Composition): List<Boolean>
    }

    interface FittingRules {
        fun isModuleLegal(moduleType: ModuleType, shipType: ShipType): Boolean

        /**
         * Whether each of the modules, fitted together to the ship, is legal.
         */
        fun fitModulesLegality(moduleTypes: List<ModuleType>, shipType: ShipType): List<Boolean>

        fun isChargeLegal(chargeType: ChargeType?, moduleType: ModuleType): Boolean

        fun isDroneLegal(droneType: DroneType): Boolean

        fun isImplantLegal(implantType: ImplantType): Boolean

        /**
         * Boosters are illegal unless the rules allow them.
         */
        fun isBoosterLegal(boosterType: BoosterType): Boolean = false

        fun isCargoItemLegal(itemType: EveItemType): Boolean

        /**
         * Whether these rules choose the charge loaded into a new module of the type, and their choice.
         */
        fun preloadedCharge(fit: Fit, moduleType: ModuleType, charges: Collection<ChargeType>): Pair<Boolean, ChargeType?>

        fun hasPreloadedCharge(fit: Fit, moduleType: ModuleType, charges: Collection<ChargeType>): Pair<Boolean, Boolean>

        val packForBattleConfiguration: PackForBattleConfiguration
    }
}

/**
 * Points rules where a ship costs the same whatever else is in the composition, and each ship
 * type with a cost is legal.
 */
open class BasicPointsCompositionRules(
    protected val eveData: EveData,
    override val maxCompositionSize: Int,
    override val maxCompositionCost: Int,
    protected val shipCostByType: Map<ShipType, Int>,
) : PointsCompositionRules {
    override val legalShips: Collection<ShipType> get() = shipCostByType.keys

    /**
     * A ship type without a cost counts as 0 points.
     */
    override fun shipsCost(shipTypes: List<ShipType>): List<Int> = shipTypes.map { shipCostByType[it] ?: 0 }

    override fun marginalShipCostComputation(usedShipTypes: List<ShipType>) =
        regularMarginalShipCostComputation(shipCostByType)

    override fun compositionShipsLegality(composition: Composition): List<Boolean> =
        composition.ships.map { it == null || it.shipType in shipCostByType }
}

/**
 * The size classes of ships, by the ships' groups; tech 1 logistics ships are counted with the
 * tech 2 ones.
 */
enum class ShipSizeClass(vararg val groupIds: Int) {
    /**
     * shipSizeClass picks the first class, in declaration order, whose ids contain the ship's
     * group.
     */
    FRIGATE(25, 237, 324, 830, 831, 834, 893, 1022, 1283),
    DESTROYER(420, 541, 1305, 1534),
    CRUISER(26, 358, 833, 894, 906, 963, 1972),
    BATTLECRUISER(419, 540, 1201),
    BATTLESHIP(27, 898, 900),
    INDUSTRIAL(28, 380, 463, 543, 941, 1202),
    LOGI_FRIGATE(1527),
    LOGI_CRUISER(832),
}

/**
 * Null for ships of no size class (e.g. capitals).
 */
fun shipSizeClass(shipType: ShipType): ShipSizeClass? = when (shipType.name) {
    in tech1LogiFrigates -> ShipSizeClass.LOGI_FRIGATE
    in tech1LogiCruisers -> ShipSizeClass.LOGI_CRUISER
    else -> ShipSizeClass.entries.firstOrNull { shipType.groupId in it.groupIds }
}

/**
 * Element-wise and of two legality lists of the same items.
 */
infix fun List<Boolean>.and(other: List<Boolean>): List<Boolean> = zip(other) { a, b -> a && b }

/**
 * Whether each item is legal when at most [maxByKind] items of each kind are allowed: every item
 * of a kind with too many items is illegal, as is every item failing [check], which is given the
 * item's kind and the counts of all kinds.
 */
fun <T, K> List<T>.itemLegalityByKind(
    kindOf: (T) -> K,
    maxByKind: (K) -> Int,
    check: (K, Map<K, Int>) -> Boolean = { _, _ -> true },
): List<Boolean> {
    val kinds = map(kindOf)
    // Counts are taken over all items, so one kind over its limit fails every item of that kind.
    // For example, with a maximum of 2, three items of a kind are all false. [check] sees counts
    // that include the item itself.
    val countByKind = kinds.groupingBy { it }.eachCount()
    return kinds.map { countByKind.getValue(it) <= maxByKind(it) && check(it, countByKind) }
}

/**
 * [itemLegalityByKind] over the active ships of the composition; inactive ships and empty slots
 * are legal.
 */
fun <K> shipLegalityByKind(
    eveData: EveData,
    composition: Composition,
    kindOf: (Composition.Ship) -> K,
    check: (K, Map<K, Int>) -> Boolean = { _, _ -> true },
    maxByKind: (K) -> Int,
): List<Boolean> {
    // Inactive ships become null here, so they are neither counted nor checked.
    val activeShips = composition.ships.map { ship -> ship?.takeIf { it.active } }
    val legality = activeShips.filterNotNull().itemLegalityByKind(kindOf, maxByKind, check).iterator()
    // Relies on map visiting slots in order: each non-null slot takes the next result, and the
    // iterator yields exactly one per active ship.
    return activeShips.map { it == null || legality.next() }
}

/**
 * Ships of no size class have no limit but are still given to [check], with a null class.
 */
fun shipLegalityBySizeClass(
    eveData: EveData,
    composition: Composition,
    maxBySizeClass: (ShipSizeClass) -> Int,
    check: (ShipSizeClass?, Map<ShipSizeClass?, Int>) -> Boolean,
): List<Boolean> = shipLegalityByKind(eveData, composition, { shipSizeClass(it.shipType) }, check) { sizeClass ->
    sizeClass?.let(maxBySizeClass) ?: Int.MAX_VALUE
}

/**
 * Logistics cruisers and logistics frigates may not be used together.
 */
fun standardLogiLegalityCheck(sizeClass: ShipSizeClass?, countBySizeClass: Map<ShipSizeClass?, Int>) = when (sizeClass) {
    // eachCount only has kinds with at least one ship. So "!in" means no active ship of the other
    // logistics class.
    ShipSizeClass.LOGI_CRUISER -> ShipSizeClass.LOGI_FRIGATE !in countBySizeClass
    ShipSizeClass.LOGI_FRIGATE -> ShipSizeClass.LOGI_CRUISER !in countBySizeClass
    else -> true
}

/**
 * A flagship may fit at most one local repair module that is neither tech 1 nor tech 2.
 */
fun standardFlagshipActiveFitModulesLegality(eveData: EveData, moduleTypes: List<ModuleType>): List<Boolean> = with(eveData) {
    // The kind is true for local repair modules that are neither tech 1 nor tech 2. These are
    // limited to 1, so two of them make both illegal; every other module is unlimited.
    moduleTypes.itemLegalityByKind(
        { !isTech1Item(it) && !isTech2Item(it) && (isShieldBooster(it) || isArmorRepairer(it)) },
        { if (it) 1 else Int.MAX_VALUE }
    )
}

/**
 * A battleship may buffer-tank with armor plates or with shield extenders, not with both.
 */
fun EveData.standardBattleshipBufferTankCheck(group: TypeGroup, countByGroup: Map<TypeGroup, Int>) = when (group) {
    // A present group means at least one such module, so a single plate and a single extender are
    // both illegal.
    groups.armorPlate -> groups.shieldExtender !in countByGroup
    groups.shieldExtender -> groups.armorPlate !in countByGroup
    else -> true
}

fun EveData.isBattleship(shipType: ShipType) = shipSizeClass(shipType) == ShipSizeClass.BATTLESHIP

fun EveData.isLogistics(shipType: ShipType) =
    shipSizeClass(shipType).let { it == ShipSizeClass.LOGI_CRUISER || it == ShipSizeClass.LOGI_FRIGATE }

fun EveData.isRemoteRepairer(moduleType: ModuleType) = isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType) ||
        isRemoteShieldBoosterInclAncillary(moduleType) || isRemoteStructureRepairer(moduleType)

fun EveData.isSentry(droneType: DroneType) =
    isCombatDrone(droneType) && (droneType.attributeValueOrNull(attributes.maxVelocity) ?: 0.0) == 0.0

fun EveData.isCargoContainer(itemType: EveItemType) = itemType.groupId in CargoContainerGroupIds

/**
 * An item is a cargo container when its group is one of these ids.
 */
private val CargoContainerGroupIds = setOf(12, 340, 448, 649)

/**
 * Matched by the exact charge name.
 */
fun ChargeType.isFocusedWarpScramblingScript() = name == "Focused Warp Scrambling Script"

fun ChargeType.isStasisWebificationProbe() = name == "Stasis Webification Probe"

/**
 * Hardwirings (implant slots 6 to 10) of the three lowest grades, e.g. "... EM-801" to "... EM-803".
 */
fun ImplantType.is123Hardwiring() = slot in 6..10 && LowGradeHardwiringCode.containsMatchIn(name)

/**
 * A space, two capital letters, a dash, one or two digits, then 0 and 1, 2 or 3 at the end. "
 * EM-802" matches, " EM-804" does not.
 */
private val LowGradeHardwiringCode = Regex(" [A-Z]{2}-\\d{1,2}0[123]$")

/**
 * This set and the following ship sets are matched by exact ship name.
 */
val ecmShips = setOf("Griffin", "Griffin Navy Issue", "Kitsune", "Blackbird", "Falcon", "Rook", "Scorpion", "Widow")

val sensorDampeningShips = setOf("Maulus", "Maulus Navy Issue", "Keres", "Celestis", "Arazu", "Lachesis")

val weaponDisruptionShips = setOf("Crucifier", "Crucifier Navy Issue", "Sentinel", "Arbitrator", "Curse", "Pilgrim")

val tech1LogiCruisers = setOf("Augoror", "Osprey", "Exequror", "Scythe")

/**
 * These ships are classed as logistics frigates by name, before any lookup by group.
 */
private val tech1LogiFrigates = setOf("Inquisitor", "Bantam", "Navitas", "Burst")
