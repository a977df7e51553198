/*
 * Renders a fit's defensive stats as two stacked tables: HP totals, then per-layer resists with
 * effective HP. DefenseStats calls HpStats, which builds three Stat entries (one from RepairStat)
 * for StatsTable. It then calls ResistStats, which lays out a SimpleGrid whose rows are filled by
 * ResistsRow. Resists arrive as resonances, and each is shown as the fraction of damage removed, 1
 * − resonance. Hover tooltips list value/description pairs through ValueWithDescriptionTable.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.DamageType
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asResistFactor

import kotlin.math.roundToInt

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.resistFactor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import compose.utils.tooltip
import ixlavik.ui.widgets.PercentageView
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY

/**
 * Fills the bar with the reduction rather than the resonance, so a resonance of 0.25 shows as
 * 0.75, printed with one decimal.
 */
@Composable
private fun Resist(
    type: ResistType,
    resonance: Double,
    modifier: Modifier = Modifier,
) {
    PercentageView(
        value = 1f - resonance.toFloat(),
        decimals = 1,
        filledColor = type.filledColor,
        unfilledColor = type.unfilledColor,
        modifier = modifier
    )
}

/**
 * Reads the property's current value, attaches a tooltip formatted from resistFactor(value) below
 * the bar, and delegates drawing to the Double overload.
 */
@Composable
private fun Resist(
    type: ResistType,
    resonance: AttributeProperty<Double>,
    modifier: Modifier = Modifier,
) {
    val value = resonance.value
    val description = resistFactor(value).asResistFactor() + " damage reduction"

    Resist(
        type = type,
        resonance = value,
        modifier.tooltip(
            description,
            placement = EasyTooltipPlacement.ElementBottomCenter(DpOffsetY(IxlavikTheme.spacing.xxxsmall)),
        ),
    )
}

/**
 * Fills cells 0 to 5 of one grid row: caption, then EM, thermal, kinetic and explosive resists,
 * then EHP. This order must match the six column widths set in ResistStats.
 */
@Composable
private fun GridScope.GridRowScope.ResistsRow(
    name: String,
    defense: ItemDefense,
) {
    val resonances = defense.resonances
    cell(0, modifier = Modifier.padding(end = 6.dp), contentAlignment = Alignment.CenterEnd) {
        Text(
            name,
            style = IxlavikTheme.textStyles.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    cell(1) {
        Resist(
            ResistType.EM,
            resonances[DamageType.EM],
            Modifier.fillMaxWidth()
        )
    }
    cell(2) {
        Resist(
            ResistType.THERMAL,
            resonances[DamageType.THERMAL],
            Modifier.fillMaxWidth()
        )
    }
    cell(3) {
        Resist(
            ResistType.KINETIC,
            resonances[DamageType.KINETIC],
            Modifier.fillMaxWidth()
        )
    }
    // The last resist cell drops its end padding so the EHP column follows directly.
    cell(4, modifier = Modifier.padding(end = 0.dp)) {
        Resist(
            ResistType.EXPLOSIVE,
            resonances[DamageType.EXPLOSIVE],
            Modifier.fillMaxWidth()
        )
    }
    //EHP
    val hp = defense.hp.value
    // ehp and resistFactor are read once here so that the cell content and the tooltip lambda use
    // the same values.
    val ehp = defense.ehp
    val resistFactor = defense.resistFactor
    cell(5) {
        // Keyed on ehp, so a change in effective HP draws attention to the cell.
        AttractAttentionOnValueChange(
            value = ehp,
            modifier = Modifier.tooltip(
                placement = EasyTooltipPlacement.ElementCenterStart,
            ) {
                resistFactorTooltip(resistFactor, defense, hp)
            },
        ) {
            Text(
                text = ehp.asHitPoints(true, false),
                modifier = Modifier
                    .padding(start = IxlavikTheme.spacing.xsmall)
                    .align(Alignment.CenterStart),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = true
            )
        }
    }
}

/**
 * Two-row tooltip: the layer's damage reduction, labelled with its lowercased name, and its raw
 * hitpoints without units.
 */
@Composable
private fun resistFactorTooltip(
    resistFactor: Double,
    defense: ItemDefense,
    hp: Double,
) {
    val tooltips = listOf(
        ValueWithDescription(
            resistFactor.asResistFactor(),
            defense.name.lowercase() + " damage reduction"
        ),
        ValueWithDescription(hp.asHitPoints(useUnits = false), "raw hitpoints"),
    )
    ValueWithDescriptionTable(tooltips)
}

@Composable
private fun HpStats(
    fit: Fit
) {
    val defenses = fit.defenses
    // Inside this block, ehp and hp refer to the fit-wide defense totals, not to a single layer.
    with(defenses) {
        val effectiveHp = ehp
        val rawHp = hp

        // Tooltips show the values rounded to whole numbers, while the table cells use the
        // asHitPoints formatting.
        val effectiveStr = effectiveHp.roundToInt().toString()
        val rawStr = rawHp.roundToInt().toString()
        val totals: Array<Stat> = arrayOf(
            Stat("Effective", effectiveHp.asHitPoints(true, true), tooltipRows = listOf(ValueWithDescription(effectiveStr, "effective hitpoints"))),
            Stat("Raw", rawHp.asHitPoints(false, true), tooltipRows = listOf(ValueWithDescription(rawStr, "raw hitpoints"))),
            RepairStat(fit),
        )

        // The three columns hold Effective, Raw and Repaired, one stat each.
        StatsTable(columns = 3, stats = totals)
    }
}

/**
 * Sums EHP per second repaired across all layers and builds a tooltip row for each nonzero source.
 */
@Composable
private fun RepairStat(fit: Fit): Stat {
    data class EhpRepair(
        val amount: Double,
        val defense: ItemDefense,
        val descriptionSuffix: String,
    )

    val defenses = fit.defenses
    val defenseLayers = listOf(
        defenses.shield,
        defenses.armor,
        defenses.structure,
    )
    val repairs = mutableListOf<EhpRepair>()
    // Yields six entries, a local and a remote entry for each of shield, armor and structure, in
    // that order.
    for (defense in defenseLayers) {
        repairs.add(EhpRepair(defense.ehpRepairedLocally, defense, "repaired locally"))
        repairs.add(EhpRepair(defense.ehpRepairedByRemoteEffects, defense, "repaired remotely"))
    }
    // A layer counts as repaired only if some entry for it has a positive amount.
    val hasShieldRepair = repairs.any { it.amount > 0.0 && it.defense == defenses.shield }
    val hasArmorRepair = repairs.any { it.amount > 0.0 && it.defense == defenses.armor }
    val hasStructureRepair = repairs.any { it.amount > 0.0 && it.defense == defenses.structure }

    // Shield regen counts towards the total only when the shield is repaired, or nothing else is;
    // otherwise it is listed with a "*" and left out of the total
    val includeShieldRegenInTotal = hasShieldRepair || (!hasArmorRepair && !hasStructureRepair)
    // Example: with armor local at 50 and nothing else, the regen is excluded, so the total is 50
    // and the regen is listed last with a "*". With no repairs at all, the total equals the regen.
    val shieldRegen = EhpRepair(
        amount = defenses.shield.peakRegenEhpPerSecond,
        defense = defenses.shield,
        descriptionSuffix = "peak regen" + (if (!includeShieldRegenInTotal) "*" else ""),
    )
    val totalEhpRepairedPerSecond = repairs.sumOf(EhpRepair::amount) +
        (if (includeShieldRegenInTotal) shieldRegen.amount else 0.0)
    // Shield entries occupy indices 0 and 1, so indexOfLast + 1 inserts the regen at index 2,
    // ahead of armor.
    if (includeShieldRegenInTotal) {
        // List the regen right after the shield repairs
        repairs.add(repairs.indexOfLast { it.defense == defenses.shield } + 1, shieldRegen)
    } else {
        repairs.add(shieldRegen)
    }
    // Entries whose amount is exactly 0.0 are dropped, including a zero regen. Amounts are rounded
    // to whole EHP/s.
    val tooltipSegments = repairs.mapNotNull {
        if (it.amount == 0.0) return@mapNotNull null
        ValueWithDescription(
            value = it.amount.roundToInt().toString(),
            description = "${it.defense.name.lowercase()} EHP/s ${it.descriptionSuffix}",
        )
    }
    return Stat(
        "Repaired",
        totalEhpRepairedPerSecond.asHitpointsPerSecond(true, true),
        tooltipRows = tooltipSegments
    )
}

/**
 * Draws three rows, shield, armor and structure, each showing its four resists and its effective
 * HP.
 */
@Composable
fun ResistStats(
    fit: Fit,
) {
    val defenses = fit.defenses
    val layerCaptionColumnWidth = IxlavikTheme.sizes.fitStatsCaptionColumnWidth
    // Column widths: one caption column, four equal resist columns, and an EHP column with
    // unspecified width, six columns in total.
    SimpleGrid(columnWidths = listOf(layerCaptionColumnWidth) +
        List(4) { IxlavikTheme.sizes.fitStatsPercentageViewWidth } + // resists
        Dp.Unspecified, // EHP
        rowModifier = Modifier.padding(bottom = 6.dp), // space between rows
        modifier = Modifier
            .padding(end = 4.dp)
            .fillMaxWidth(),
    ) {
        row(0) {
            ResistsRow("Shield", defenses.shield)
        }

        row(1) {
            ResistsRow("Armor", defenses.armor)
        }

        // The last row removes the bottom padding that the other rows get from rowModifier.
        row(
            2,
            modifier = Modifier // no space after the last row
                .padding(bottom = 0.dp)
        ) {
            ResistsRow("Structure", defenses.structure)
        }
    }
}

/**
 * Stacks the HP totals above the resist grid, separated by the theme's small spacing.
 */
@Composable
fun DefenseStats(fit: Fit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), // vertical spacing between tables
        horizontalAlignment = Alignment.Start,
    ) {
        HpStats(fit = fit)
        ResistStats(fit = fit)
    }
}
