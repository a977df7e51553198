/*
 * Defines the market's item kinds: each bundles a label, a downcast from EveItemType to its
 * concrete subtype, grid column headers, widths and alignments, a comparator factory that needs
 * EveData, and a composable that draws one row's cells. Callers sort with itemComparator(eveData)
 * and draw with ItemRow; both cast the item first, so a mismatched item throws ClassCastException.
 * The companion object builds reusable comparators chained with `then` (the first non-equal key
 * decides) and the predefined kinds.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MiscItemType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.metaGroupOrder

/**
 * The three column lists are read by index, one entry per cell; columnNames may be null as a whole
 * or hold null entries.
 */
class EveItemKind<T : EveItemType>(
    private val name: String,
    private val cast: (EveItemType) -> T,
    val columnNames: List<String?>?,
    val columnWidths: List<Dp>,
    val columnAlignments: List<Alignment>,
    private val comparator: (EveData) -> Comparator<in T>,
    private val itemCells: @Composable GridScope.GridRowScope.(T) -> Unit,
) {
    /**
     * The typed comparator is built once per call, and the wrapper casts both sides before
     * comparing.
     */
    fun itemComparator(eveData: EveData): Comparator<EveItemType> {
        val comparator = comparator(eveData)
        return Comparator { a, b -> comparator.compare(cast(a), cast(b)) }
    }

    @Composable
    fun ItemRow(scope: GridScope.GridRowScope, itemType: EveItemType) {
        // itemCells has GridRowScope as its receiver, so it must be invoked inside the scope.
        with(scope) {
            itemCells(cast(itemType))
        }
    }

    override fun toString() = "EveItemKind($name)"

    companion object {
        /**
         * The icon column is the icon size plus xxsmall padding on each side.
         */
        private val IconWidth = IxlavikTheme.sizes.marketTreeItemIconSize + IxlavikTheme.spacing.xxsmall * 2

        private val MetaLevel = compareBy(EveItemType::metaLevel)
        /**
         * Items with no metaGroupId, or an id missing from metaGroupOrder, get a null key, which
         * compareBy sorts first.
         */
        private val MetaGroup = compareBy<EveItemType> { it.metaGroupId?.let(metaGroupOrder::get) }
        private val ItemName = compareBy(EveItemType::name)
        /**
         * Non-modules get 0, Civilian modules get -1 and other modules get 1, so among modules
         * Civilian ones come first.
         */
        private val CivilianModulesFirst =
            compareBy<EveItemType> { if (it !is ModuleType) 0 else if (it.name.contains("Civilian")) -1 else 1 }
        /**
         * An item with no variation parent uses its own name, so it sorts beside its variants.
         */
        private fun VariationParentName(eveData: EveData) = compareBy<EveItemType> {
            eveData.itemType(it.variationParentTypeId ?: it.itemId).name
        }
        private fun Race(eveData: EveData): Comparator<EveItemType> {
            // Races are ranked by their place in this list; a race absent from it gets null and
            // sorts first.
            val racesOrder = with(eveData.races) {
                listOf(amarr, caldari, gallente, minmatar, ore, pirate, jove, triglavian)
            }.associateWithIndex()
            return compareBy { racesOrder[it.race] }
        }
        private val Volume = compareBy<EveItemType> { it.volume }
        private val IsIntegratedDrone = compareBy<EveItemType> { it.name.contains("Integrated") }
        /**
         * Shield repairers get 0, armor 1 and hull 2, checked in that order; drones with none of
         * these get null and sort first.
         */
        private fun LogiDroneRepType(eveData: EveData) = compareBy<EveItemType> { itemType ->
            with(eveData.attributes) {
                when {
                    itemType.hasAttribute(shieldBonus) -> 0
                    itemType.hasAttribute(armorDamageAmount) -> 1
                    itemType.hasAttribute(structureDamageAmount) -> 2
                    else -> null
                }
            }
        }
        // Orders by the word directly preceding the first '-' in the name; names without one sort first
        private val DroneEwarType: Comparator<EveItemType> = Comparator { a, b ->
            val typeEndA = a.name.indexOf('-')
            val keyA = if (typeEndA == -1) "" else {
                // This searches backward from the dash, so "Alpha XY-100" has its dash at 8 and
                // its space at 5, giving key "XY"; a dash with no space before it gives "".
                val typeStart = a.name.lastIndexOf(' ', typeEndA)
                if (typeStart == -1) "" else {
                    a.name.substring(typeStart + 1, typeEndA)
                }
            }
            val typeEndB = b.name.indexOf('-')
            val keyB = if (typeEndB == -1) "" else {
                val typeStart = b.name.lastIndexOf(' ', typeEndB)
                if (typeStart == -1) "" else {
                    b.name.substring(typeStart + 1, typeEndB)
                }
            }
            // An empty key sorts before any non-empty one.
            compareValues(keyA, keyB)
        }

        /**
         * Ships sort by meta group, then race, then name; the five widths and alignments match the
         * five header entries.
         */
        val Ship = EveItemKind<ShipType>(
            name = "Ship",
            cast = { it as ShipType },
            columnNames = listOf(null, null, "High", "Med", "Low"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 40.dp, 40.dp, 40.dp),
            columnAlignments = listOf(
                Alignment.Center,
                Alignment.CenterStart,
                Alignment.CenterEnd,
                Alignment.CenterEnd,
                Alignment.CenterEnd,
            ),
            comparator = { MetaGroup then Race(it) then ItemName },
            itemCells = { ShipItemCells(it) },
        )

        /**
         * Eight keys are chained, so volume and name only separate drones that tie on every
         * earlier key.
         */
        val Drone = EveItemKind<DroneType>(
            name = "Drone",
            cast = { it as DroneType },
            columnNames = null,
            columnWidths = listOf(IconWidth, Dp.Unspecified),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart),
            comparator = {
                LogiDroneRepType(it) then MetaGroup then MetaLevel then IsIntegratedDrone then Race(it) then DroneEwarType then Volume then ItemName
            },
            itemCells = { DefaultItemCells(it) },
        )

        /**
         * Implants are grouped by slot before meta level and name.
         */
        val AttributeEnhancer = EveItemKind<ImplantType>(
            name = "Attribute Enhancers",
            cast = { it as ImplantType },
            columnNames = listOf(null, null, "Bonus"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 80.dp),
            columnAlignments = listOf(
                Alignment.Center,
                Alignment.CenterStart,
                Alignment.CenterEnd,
            ),
            comparator = { compareBy<ImplantType> { it.slot } then MetaLevel then ItemName },
            itemCells = { AttributeEnhancingImplant(it) }
        )

        val Module = EveItemKind<ModuleType>(
            name = "Module",
            cast = { it as ModuleType },
            columnNames = listOf(null, null, "Power", "CPU"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 60.dp, 60.dp),
            columnAlignments = listOf(
                Alignment.Center,
                Alignment.CenterStart,
                Alignment.CenterEnd,
                Alignment.CenterEnd,
            ),
            comparator = { CivilianModulesFirst then VariationParentName(it) then MetaGroup then MetaLevel then ItemName },
            itemCells = { ModuleItemRow(it) },
        )

        /**
         * Rigs group under their variation parent's name, then meta level, then name.
         */
        val Rig = EveItemKind<ModuleType>(
            name = "Rig",
            cast = { it as ModuleType },
            columnNames = listOf(null, null, "Calibration"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 80.dp),
            columnAlignments = listOf(
                Alignment.Center,
                Alignment.CenterStart,
                Alignment.CenterEnd,
            ),
            comparator = { VariationParentName(it) then MetaLevel then ItemName },
            itemCells = { RigItemRow(it) }
        )

        /**
         * With no name tiebreak, charges with equal meta group and volume compare as equal.
         */
        val CapBoosterCharge = EveItemKind<ChargeType>(
            name = "Cap Booster Charges",
            cast = { it as ChargeType },
            columnNames = listOf(null, null, "Volume (m³)"),
            columnWidths = listOf(IconWidth, Dp.Unspecified, 100.dp),
            columnAlignments = listOf(
                Alignment.Center,
                Alignment.CenterStart,
                Alignment.CenterEnd,
            ),
            comparator = { MetaGroup then compareBy<EveItemType> { it.volume } },
            itemCells = { CapBoosterChargeItemRow(it) }
        )

        /**
         * The identity cast accepts any item type.
         */
        val Other = EveItemKind<EveItemType>(
            name = "Other",
            cast = { it },
            columnNames = null,
            columnWidths = listOf(IconWidth, Dp.Unspecified),
            columnAlignments = listOf(Alignment.Center, Alignment.CenterStart),
            comparator = { MetaGroup then MetaLevel then ItemName },
            itemCells = { DefaultItemCells(it) }
        )


        /**
         * Other must be declared above this, because companion properties initialise in order and
         * these reads would otherwise see null. Names are compared with digits removed, so "Foo 5
         * Bar" and "Foo 10 Bar" both become "Foo  Bar" and tie, leaving maximumShipsJumped to
         * decide.
         */
        val Filaments = EveItemKind<MiscItemType>(
            name = "Filaments",
            cast = { it as MiscItemType },
            columnNames = Other.columnNames,
            columnWidths = Other.columnWidths,
            columnAlignments = Other.columnAlignments,
            comparator = { Comparator<MiscItemType> { a, b -> a.name.filter { !it.isDigit() }.compareTo(b.name.filter { !it.isDigit() }) } then compareBy<MiscItemType> { it.maximumShipsJumped } },
            itemCells = Other.itemCells,
        )
    }
}
