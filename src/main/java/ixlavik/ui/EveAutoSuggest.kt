/*
 * Builds and caches search functions that turn typed text into an ordered list of matching item
 * types for the fitting UI. Most searches are started with onBackgroundThread and kept as Deferred
 * values, either as delegated properties or in maps keyed by slot, ship type or subsystem kind,
 * and accessors wait for them to complete. The Composable rememberFor methods wrap a prebuilt
 * search with filterResults for the current ship, fit or slot. They memoize that wrapper with
 * remember, so it is rebuilt only when those inputs change.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ItemSize
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.PirateImplantSet
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlinx.coroutines.Deferred
import ixlavik.fitting.Fit
import ixlavik.fitting.Ship
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.utils.autoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.getOrWaitForCompleted
import ixlavik.utils.getValue
import ixlavik.utils.onBackgroundThread

class EveAutoSuggest(
    private val eveData: EveData,
) {
    // Shorter names first, then alphabetically
    private val stdAutoSuggestComparator: Comparator<EveItemType> =
        compareBy<EveItemType> { it.name.length }.then(compareBy { it.name.lowercase() })

    val shipTypes by onBackgroundThread {
        eveData.shipTypes.autoSuggest(2, ShipType::name)
    }

    /**
     * Modules are grouped by slot type and rig size, and each group gets its own background
     * search. Lookups must therefore use the same pair, with null rig size whenever the module's
     * rigSize is null.
     */
    private val moduleNamesBySlot: Map<Pair<ModuleSlotType, ItemSize?>, Deferred<suspend (String) -> List<ModuleType>>> =
        eveData.moduleTypes
            .groupBy { it.slotType to it.rigSize }
            .mapValues { (_, moduleTypes) ->
                onBackgroundThread {
                    moduleTypes.autoSuggest(
                        2,
                        ModuleType::name, stdAutoSuggestComparator, true,
                    )
                }
            }

    @Composable
    fun rememberForModules(
        ship: Ship, slotType: ModuleSlotType
    ): suspend (String) -> List<ModuleType> {
        val shipType = ship.type
        // Only rig searches are split by size: a rig slot on a ship whose fitting rig size is S
        // looks up (RIG, S), while every other slot looks up (slot, null).
        val rigSize = if (slotType == ModuleSlotType.RIG) shipType.fitting.rigSize else null
        // Map.getValue throws NoSuchElementException when no module type produced this slot and
        // size pair.
        val autoSuggest = moduleNamesBySlot.getValue(slotType to rigSize).getOrWaitForCompleted()

        // The can-fit keys are spread into the remember keys, so any change in them yields a
        // freshly filtered search.
        return remember(ship, slotType, *ship.canFitModuleKeys.toTypedArray()) {
            autoSuggest.filterResults(ship::canFit)
        }
    }

    /**
     * Ranks charges into five tiers, checked in order: navy faction 0, tech1 1, tech2 2, low-tier
     * pirate 3, everything else 4. An item that passes the navy check gets 0 even if its meta
     * group is tech1. Charges in the same tier compare as equal.
     */
    private val CHARGE_TYPE_AUTOSUGGEST_COMPARATOR =
        compareBy<ChargeType> {
            with(eveData) {
                when {
                    isEmpireNavyFactionItem(it) -> 0
                    it.metaGroupId == metaGroups.tech1.id -> 1
                    it.metaGroupId == metaGroups.tech2.id -> 2
                    isLowTierPirateFactionItem(it) -> 3
                    else -> 4
                }
            }
        }

    @Composable
    fun rememberForChargeTypes(moduleType: ModuleType): suspend (String) -> List<ChargeType> =
        remember(moduleType) {
            // This is rebuilt per module type on the calling thread, not in the background,
            // because the charge list depends on the module.
            eveData.chargesForModule(moduleType)
                .autoSuggest(1, ChargeType::name, CHARGE_TYPE_AUTOSUGGEST_COMPARATOR)
        }

    private val droneTypes by onBackgroundThread {
        eveData.droneTypes.autoSuggest(2, DroneType::name, stdAutoSuggestComparator, true)
    }

    @Composable
    fun rememberForDroneTypes(fit: Fit): suspend (String) -> List<DroneType> {
        // Bandwidth, capacity and active count are the inputs to the fit check and also the
        // remember keys. Capacity and count are truncated by toInt, so 37.5 becomes 37.
        val bandwidth = fit.drones.bandwidth.total
        val size = fit.drones.capacity.total.toInt()
        val count = fit.drones.activeCount.total.toInt()
        return remember(bandwidth, size, count) {
            droneTypes.filterResults { canDroneTypeBeFitted(it, bandwidth, size, count) }
        }
    }

    val cargoItemTypes by onBackgroundThread {
        // Charges first, then modules, then drones, then everything else
        val comparator = compareBy<EveItemType> {
            // Charges sort before modules, modules before drones, and drones before all other
            // types.
            when (it) {
                is ChargeType -> 0
                is ModuleType -> 1
                is DroneType -> 2
                else -> 3
            }
        }
            .then { item1, item2 ->
                if(item1 is ChargeType && item2 is ChargeType)
                    // Charges use the tier comparator alone, so charges in the same tier keep
                    // whatever order autoSuggest gives equal items.
                    CHARGE_TYPE_AUTOSUGGEST_COMPARATOR.compare(item1, item2)
                else {
                    val stdComparatorResult = stdAutoSuggestComparator.compare(item1, item2)
                    // Names such as "abc" and "ABC" tie on length and lowercase, so a
                    // case-sensitive compareTo decides, placing "ABC" first.
                    if (stdComparatorResult != 0)
                        stdComparatorResult
                    else
                        item1.name.compareTo(item2.name)
                }
            }

        eveData.cargoItemTypes.autoSuggest(2, EveItemType::name, comparator)
    }

    val implantTypes by onBackgroundThread {
        // Each implant comparator only breaks ties left by the ones before it. Name is the final
        // tie-break.
        val comparator = IMPLANT_NUMBERS_COMPARATOR
            .then(LEARNING_IMPLANTS_COMPARATOR)
            .then(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR)
            .then(SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR)
            // compare by name as last resort
            .then(compareBy { it.name })

        eveData.implantTypes.autoSuggest(2, ImplantType::name, comparator)
    }

    @Composable
    fun rememberForImplantTypes(implantSlot: Int): suspend (String) -> List<ImplantType> =
        remember(implantSlot) {
            implantTypes.filterResults { it.slot == implantSlot }
        }

    val pirateImplantSets by onBackgroundThread {
        // Pirate sets are ordered by name, then by grade among sets with the same name.
        eveData.implantTypes.pirateSets.autoSuggest(
            2,
            PirateImplantSet::name,
            compareBy(PirateImplantSet::name, PirateImplantSet::grade)
        )
    }

    val boosterTypes by onBackgroundThread {
        // The classic booster order applies first and the agency order breaks its ties.
        val comparator = CLASSIC_BOOSTER_COMPARATOR
            .then(AGENCY_BOOSTER_COMPARATOR)
            // compare by name as last resort
            .then(compareBy { it.name })

        eveData.boosterTypes.autoSuggest(2, BoosterType::name, comparator)
    }

    @Composable
    fun rememberForBoosterTypes(boosterSlot: Int): suspend (String) -> List<BoosterType> =
        remember(boosterSlot) {
            boosterTypes.filterResults { it.slot == boosterSlot }
        }

    /**
     * A search exists only for ship types that have tactical modes. Suggestions match the mode's
     * shortName but are sorted by full name.
     */
    private val tacticalModesByShipType: Map<ShipType, Deferred<suspend (String) -> List<TacticalModeType>>> =
        eveData.tacticalModeTypesByShipType.mapValues { entry ->
            onBackgroundThread {
                val values = entry.value.values
                values.autoSuggest(1, { it.shortName() }, compareBy<TacticalModeType> { it.name })
            }
        }

    /**
     * Throws IllegalArgumentException for ship types without tactical modes. Otherwise it waits
     * for that ship's search to complete.
     */
    fun tacticalModes(shipType: ShipType) =
        (tacticalModesByShipType[shipType]
            ?: throw IllegalArgumentException("The ship type $shipType does not use tactical modes"))
            .getOrWaitForCompleted()

    val environmentTypes by onBackgroundThread {
        val comparator = compareBy<EnvironmentType> { it.name }

        eveData.environmentTypes.autoSuggest(1, EnvironmentType::name, comparator)
    }

    private val subsystemTypesByShipTypeAndKind: Map<ShipType, ValueByEnum<SubsystemType.Kind, Deferred<suspend (String) -> List<SubsystemType>>>> =
        eveData.subsystemTypeByShipType.mapValues { (_, subsystemTypeByKind) ->
            valueByEnum { subsystemKind: SubsystemType.Kind ->
                onBackgroundThread {
                    // valueByEnum starts a separate background search for every subsystem kind of
                    // each ship type. Each search matches on the short name without its optional
                    // part, as requested by the false argument.
                    subsystemTypeByKind[subsystemKind]
                        .autoSuggest(1, { it.shortName(false) }, compareBy<SubsystemType> { it.name })
                }
            }
        }

    /**
     * A missing ship type or a missing kind both end at the same IllegalArgumentException through
     * the elvis operator.
     */
    fun subsystemTypes(shipType: ShipType, subsystemKind: SubsystemType.Kind) =
        subsystemTypesByShipTypeAndKind[shipType]
            ?.get(subsystemKind)
            ?.getOrWaitForCompleted()
            ?: throw IllegalArgumentException("Ship type $shipType cannot fit subsystems of kind $subsystemKind")

    val hostileModulesAndDrones by filteredModulesAndDrones { eveData.isOffensive(it) }
    val friendlyModulesAndDrones by filteredModulesAndDrones { eveData.isAssistive(it) }

    private fun filteredModulesAndDrones(predicate: (ModuleOrDroneType) -> Boolean) =
        onBackgroundThread {
            // Matching modules are listed before matching drones, and that combined list is what
            // autoSuggest receives.
            val list = eveData.moduleTypes.filter(predicate) + eveData.droneTypes.filter(predicate)
            list.autoSuggest(2, ModuleOrDroneType::name, stdAutoSuggestComparator, true)
        }


    /**
     * Unlike the other searches, this one is built lazily on whichever thread first reads it, from
     * every item in every market group.
     */
    val allMarketItems: suspend (String) -> List<EveItemType> by lazy {
        eveData.itemTypesByMarketGroup.values.flatten().autoSuggest(3, EveItemType::name)
    }
}
