/*
 * Builds the ordered list of charges offered for a module type, either flat or split into titled
 * sections. chargeGrouping asks IxlavikContext.eveData for the charges that fit the module, then
 * picks one grouping by the module's kind. Each grouping sorts and sections those charges into a
 * ChargeGrouping, and flatten turns that back into one list. A null charge stands for the "no
 * charge" choice. Every helper reads IxlavikContext.eveData, so that data must be loaded before
 * any call.
 */
package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.ModuleType
import eve.data.typeid.isAncillaryShieldBooster
import eve.data.typeid.isAutoTargetingMissile
import eve.data.typeid.isBombLauncher
import eve.data.typeid.isBreacherPodLauncher
import eve.data.typeid.isCapacitorBooster
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isEntropicDisintegrator
import eve.data.typeid.isFuryMissile
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isJavelinMissile
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isPrecisionMissile
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isRageMissile
import eve.data.typeid.isVortonProjector

import ixlavik.IxlavikContext
import ixlavik.ui.fiteditor.ChargeGrouping.Section
import ixlavik.ui.fiteditor.ChargeGrouping.SingleCharge

/**
 * Holds the result as entries in display order: titled Sections and standalone SingleCharge rows.
 */
class ChargeGrouping(val entries: List<Entry>) {
    constructor(vararg entries: Entry): this(entries.toList())

    sealed interface Entry {}
    class Section(val title: String, val charges: List<ChargeType>): Entry {
        override fun toString(): String {
            return "Section(title='$title')"
        }
    }
    /**
     * A null charge is the "no charge" row, so consumers must accept null.
     */
    class SingleCharge(val charge: ChargeType?): Entry {
        override fun toString(): String {
            return "Charge(charge=$charge)"
        }
    }

    /**
     * Keeps entry order and expands each Section in place. For example, [SingleCharge(null),
     * Section(A,[x,y]), SingleCharge(z)] gives [null, x, y, z]; section titles are dropped.
     */
    fun flatten(): List<ChargeType?> {
        val result = mutableListOf<ChargeType?>()
        for(entry in entries) {
            when(entry) {
                is Section -> result.addAll(entry.charges)
                is SingleCharge -> result.add(entry.charge)
            }
        }
        return result
    }

    companion object {
        /**
         * Wraps each charge, nulls included, as its own SingleCharge, giving a grouping with no
         * sections.
         */
        fun flat(charges: List<ChargeType?>) = ChargeGrouping(charges.map { SingleCharge(it) })
    }
}

/**
 * The first matching branch wins, so the order of checks decides the grouping for a type that
 * matches more than one test. Ancillary shield boosters and capacitor boosters share one grouping,
 * which tells them apart again by itself.
 */
fun chargeGrouping(moduleType: ModuleType) =
    with(IxlavikContext.eveData) {
        val charges = chargesForModule(moduleType)
        when {
            moduleType.isAncillaryShieldBooster -> moduleType.capacitorBoosterGrouping(charges)
            moduleType.isCapacitorBooster -> moduleType.capacitorBoosterGrouping(charges)
            moduleType.isCommandBurst -> commandBurstChargeGrouping(charges)
            moduleType.isBombLauncher -> bombGrouping(charges)
            moduleType.isMissileLauncher -> missileGrouping(charges)
            moduleType.isProjectileWeapon -> projectileGrouping(charges)
            moduleType.isEnergyWeapon -> crystalGrouping(charges)
            moduleType.isHybridWeapon -> hybridChargeGrouping(charges)
            moduleType.isEntropicDisintegrator -> exoticPlasmaChargeGrouping(charges)
            moduleType.isVortonProjector -> condenserPackGrouping(charges)
            moduleType.isBreacherPodLauncher -> breacherPodGrouping(charges)
            else -> defaultChargeGrouping(charges)
        }
    }

/**
 * Makes one section per meta group id. Kotlin's sortedBy puts a null id first, so that section
 * leads. Its title is nullMetaGroupName, which is also used when an id has no entry in metaGroups.
 * Within a group, charges keep their input order until sortAndFilterSection runs. A section whose
 * filter returns an empty list is still kept.
 */
fun metaGroupSections(
    charges: Collection<ChargeType>,
    nullMetaGroupName: String,
    sortAndFilterSection: List<ChargeType>.() -> List<ChargeType>,
): List<Section> {
    val groups = IxlavikContext.eveData.metaGroups

    return charges
        .groupBy { chargeType ->
            chargeType.metaGroupId
        }.entries
        .sortedBy { (metaGroupId, _) ->
            metaGroupId
        }.map { (metaGroupId, charges) ->
            val metaGroupName =
                metaGroupId
                    ?.let { id ->
                        groups[id]
                    }?.name ?: nullMetaGroupName
            Section(metaGroupName, charges.sortAndFilterSection())
        }
}

/**
 * Every charge must have a primary damage type: a null key reaches damageType!! and throws.
 * Sections follow the damage type's natural order.
 */
fun damageTypeSections(
    charges: Collection<ChargeType>,
    sortAndFilterSection: List<ChargeType>.() -> List<ChargeType>,
): List<Section> =
    charges
        .groupBy { chargeType ->
            chargeType.primaryDamageType
        }.entries
        .sortedBy { (damageType, _) ->
            damageType
        }.map { (damageType, charges) ->
            Section(
                damageType!!.displayName,
                charges.sortAndFilterSection(),
            )
        }

/**
 * A section of weapon charges: its title, and its place among the sections.
 */
private data class SectionSpec(val title: String, val order: Int)

/**
 * Charges that last (crystals that never wear out) come first, then those that wear out, then
 * those used up.
 */
fun reusabilityOrder(charge: ChargeType) = when (charge.crystalGetsDamaged) {
    false -> 0
    true -> 1
    null -> 2
}

/**
 * Command burst charges in the game's order, which groups them by the kind of burst.
 */
val COMMAND_BURST_CHARGE_COMPARATOR: Comparator<ChargeType> = compareBy { it.itemId }

/**
 * Both module kinds routed here get meta-group sections sorted by name, with charges that have no
 * meta group titled "Regular".
 */
private fun ModuleType.capacitorBoosterGrouping(charges: Collection<ChargeType>): ChargeGrouping {
    val sections = metaGroupSections(charges, "Regular") { sortedBy { it.name } }
    // Only some capacitor boosters (the ancillary shield boosters) can run uncharged.
    val allSections =
        with(IxlavikContext.eveData) {
            // The null row is added first, so for ancillary shield boosters "no charge" sits above
            // every section.
            buildList {
                if (isAncillaryShieldBooster) {
                    add(SingleCharge(null))
                }
                addAll(sections)
            }
        }
    return ChargeGrouping(allSections)
}

/**
 * A single flat list with no null row, so a command burst always offers a real charge.
 */
private fun commandBurstChargeGrouping(charges: Collection<ChargeType>): ChargeGrouping =
    ChargeGrouping.flat(
        charges.sortedWith(COMMAND_BURST_CHARGE_COMPARATOR),
    )

/**
 * Sorts by the required level of the skill with the fixed id shown, then by reusability, then by
 * name. The result is flat, with no sections and no null row.
 */
private fun bombGrouping(charges: Collection<ChargeType>) =
    ChargeGrouping.flat(
        charges
            .sortedWith(
                compareBy(
                    { charge -> charge.requiredSkillLevel(28073) },
                    { charge -> reusabilityOrder(charge) },
                    { charge -> charge.name },
                ),
            ),
    )

/**
 * Sections appear in order value order, not check order: Tech I, Empire Faction, Rage and Fury,
 * Javelin and Precision, Pirate, Elite Pirate, Auto-Targeting, Faction Auto-Targeting. Specs that
 * share an order value but differ in title stay separate sections. The stable sort places them by
 * where their first charge appeared.
 */
private fun missileGrouping(charges: Collection<ChargeType>): ChargeGrouping {
    val eveData = IxlavikContext.eveData
    return charges.weaponChargeGrouping { charge ->
        with(eveData) {
            when {
                charge.isJavelinMissile -> SectionSpec("Javelin", 4)
                charge.isPrecisionMissile -> SectionSpec("Precision", 4)
                charge.isRageMissile -> SectionSpec("Rage", 3)
                charge.isFuryMissile -> SectionSpec("Fury", 3)
                charge.isLowTierPirateFactionItem -> SectionSpec("Pirate", 5)
                charge.isElitePirateFactionItem -> SectionSpec("Elite Pirate", 6)
                // Checked before both single tests, so a navy auto-targeting missile lands in the
                // last section (8) rather than in Empire Faction (2) or Auto-Targeting (7).
                charge.isAutoTargetingMissile && charge.isEmpireNavyFactionItem -> SectionSpec("Faction Auto-Targeting", 8)
                charge.isEmpireNavyFactionItem -> SectionSpec("Empire Faction", 2)
                charge.isAutoTargetingMissile -> SectionSpec("Auto-Targeting", 7)
                else -> SectionSpec("Tech I", 1)
            }
        }
    }
}

/**
 * Groups by the whole SectionSpec, so only charges with equal title and order merge. Only sections
 * that receive a charge appear. Within a section, charges sort by reusabilityOrder and then by
 * name.
 */
private fun Collection<ChargeType>.weaponChargeGrouping(sectionOfCharge: (ChargeType) -> SectionSpec): ChargeGrouping =
    ChargeGrouping(
        groupBy(sectionOfCharge)
            .entries
            .sortedBy { (section, _) -> section.order }
            .map { (section, charges) ->
                Section(
                    section.title,
                    charges.sortedWith(
                        compareBy(
                            { charge -> reusabilityOrder(charge) },
                            { charge -> charge.name },
                        ),
                    ),
                )
            },
    )

private fun projectileGrouping(charges: Collection<ChargeType>) =
    with(IxlavikContext.eveData) {
        charges.weaponChargeGrouping { charge ->
            when {
                // The meta group test runs before the name tests, so a Tech 2 charge goes to Tech
                // 2 whatever its name contains. The name tests are case-sensitive substring
                // matches.
                charge.metaGroupId == metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
                charge.name.contains("Republic Fleet") -> SectionSpec("Republic Fleet", 3)
                charge.name.contains("Arch Angel") -> SectionSpec("Arch Angel", 4)
                charge.name.contains("Domination") -> SectionSpec("Domination", 5)
                else -> SectionSpec("Tech 1", 1)
            }
        }
    }

private fun crystalGrouping(charges: Collection<ChargeType>) =
    with(IxlavikContext.eveData) {
        charges.weaponChargeGrouping { charge ->
            when {
                charge.metaGroupId == metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
                charge.name.contains("Imperial Navy") -> SectionSpec("Imperial Navy", 3)
                // Must stay above the "Blood" test: a name containing "Dark Blood" also contains
                // "Blood". The same holds for "True Sanshas" above "Sanshas".
                charge.name.contains("Dark Blood") -> SectionSpec("Dark Blood", 6)
                charge.name.contains("True Sanshas") -> SectionSpec("True Sanshas", 7)
                charge.name.contains("Blood") -> SectionSpec("Blood", 4)
                charge.name.contains("Sanshas") -> SectionSpec("Sanshas", 5)
                else -> SectionSpec("Tech 1", 1)
            }
        }
    }

private fun hybridChargeGrouping(charges: Collection<ChargeType>) =
    with(IxlavikContext.eveData) {
        charges.weaponChargeGrouping { charge ->
            when {
                charge.metaGroupId == metaGroups.tech2.id -> SectionSpec("Tech 2", 2)
                charge.name.contains("Federation Navy") -> SectionSpec("Federation Navy", 3)
                charge.name.contains("Caldari Navy") -> SectionSpec("Caldari Navy", 4)
                charge.name.contains("Shadow") -> SectionSpec("Shadow", 5)
                // Must stay above the "Guristas" test, which would otherwise catch these names.
                // That is also why Guristas is checked last yet ordered 6.
                charge.name.contains("Dread Guristas") -> SectionSpec("Dread Guristas", 7)
                charge.name.contains("Guardian") -> SectionSpec("Guardian", 8)
                charge.name.contains("Guristas") -> SectionSpec("Guristas", 6)
                else -> SectionSpec("Tech 1", 1)
            }
        }
    }

private fun exoticPlasmaChargeGrouping(charges: Collection<ChargeType>) =
    charges.singleGroupSortedByRange()

private fun condenserPackGrouping(charges: Collection<ChargeType>) =
    charges.singleGroupSortedByRange()

private fun breacherPodGrouping(charges: Collection<ChargeType>) =
    charges.singleGroupSortedByRange()

/**
 * Sorts ascending by weapon range multiplier, with a missing value counted as 0.0, so such a
 * charge sorts before any charge with a positive multiplier. The sort is stable, so ties keep
 * input order. The list is flat with no null row.
 */
private fun Collection<ChargeType>.singleGroupSortedByRange() =
    with(IxlavikContext.eveData) {
        ChargeGrouping.flat(
            sortedWith { a, b ->
                compareValues(
                    a.attributeValueOrNull(attributes.weaponRangeMultiplier) ?: 0.0,
                    b.attributeValueOrNull(attributes.weaponRangeMultiplier) ?: 0.0,
                )
            },
        )
    }

/**
 * Used for every module kind not matched above. Charges sort by reusability, then meta group id (a
 * null id first), then name, all after the null row.
 */
private fun defaultChargeGrouping(charges: Collection<ChargeType>): ChargeGrouping =
    ChargeGrouping.flat(
        // The leading null entry is the "no charge" option
        listOf(null) +
            charges.sortedWith(
                compareBy(
                    { chargeType -> reusabilityOrder(chargeType) },
                    { chargeType -> chargeType.metaGroupId },
                    { chargeType -> chargeType.name },
                ),
            ),
    )
