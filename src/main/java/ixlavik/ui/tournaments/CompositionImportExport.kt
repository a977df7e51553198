/*
 * Turns a tournament Composition into clipboard text and parses such text back into a
 * StoredComposition, and provides the Compose pieces for choosing export options. Export goes
 * through clipboardText, which takes the template path when useTemplates is set and otherwise a
 * standard layout picked by whether the tournament uses points or draft rules. Import drops blank
 * lines and dispatches on the same rules type. Each parser first checks whether the text has the
 * layout the standard export writes, and if so reads the name, markers and prefixes it wrote;
 * otherwise it matches ship names word by word. The empty-slot texts are shared by both
 * directions, so exported empty slots read back as null slots.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import eve.data.EveData
import eve.data.ShipType
import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.tournaments.Tournament
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.swap

/**
 * Builds a CompositionExporter that is rebuilt only when the clipboard manager, snackbar host or
 * coroutine scope changes. It composes the exporter's content on every call, so that UI becomes
 * part of the caller's tree.
 */
@Composable
fun rememberCompositionExporter(): CompositionExporter {

    val snackbarHost = LocalSnackbarHost.current
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()

    val compositionExporter = remember(clipboardManager, snackbarHost, coroutineScope) {
        CompositionExporter(
            clipboardManager = clipboardManager,
            snackbarHost = snackbarHost,
            coroutineScope = coroutineScope,
        )
    }

    compositionExporter.content()

    return compositionExporter
}

/**
 * Shows the checkbox that applies only to points rules or only to draft rules, then the three
 * checkboxes shared by both. Nothing is stored here: each change hands the caller a copy with one
 * field flipped, and the caller must pass it back in as exportOptionSettings.
 */
@Composable
fun CompositionExportOptionsEditor(
    composition: Composition,
    exportOptionSettings: CompositionExportOptionSettings,
    onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit,
) {
    Column {
        when (composition.tournament.rules.compositionRules) {
            is PointsCompositionRules -> {
                CheckboxedText(
                    text = "Include Inactive Ships",
                    checked = exportOptionSettings.includeInactiveShips,
                    onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeInactiveShips = it)) },
                )
            }

            is DraftCompositionRules -> {
                CheckboxedText(
                    text = "Include Replacement Ships",
                    checked = exportOptionSettings.includeReplacementShips,
                    onCheckedChange = {
                        onExportOptionsChanged(
                            exportOptionSettings.copy(
                                includeReplacementShips = it,
                            )
                        )
                    },
                )
            }
        }
        CheckboxedText(
            text = "Include Utilities",
            checked = exportOptionSettings.includeUtilities,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeUtilities = it)) },
        )
        CheckboxedText(
            text = "Include Notes",
            checked = exportOptionSettings.includeNote,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(includeNote = it)) },
        )
        CheckboxedText(
            text = "Use Templates",
            checked = exportOptionSettings.useTemplates,
            onCheckedChange = { onExportOptionsChanged(exportOptionSettings.copy(useTemplates = it)) },
        )
    }
}

/**
 * Wraps the editor in a dialog whose confirm action reports whichever settings value was passed in
 * at the last composition, so the caller has to keep it current through onExportOptionsChanged.
 */
@Composable
internal fun CompositionExportOptionsDialog(
    composition: Composition,
    exportOptionSettings: CompositionExportOptionSettings,
    onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: (CompositionExportOptionSettings) -> Unit,
) {
    InnerDialog(
        title = "Options:",
        confirmText = confirmText,
        onDismiss = onDismiss,
        onConfirm = { onConfirm(exportOptionSettings) },
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm
    ) {
        CompositionExportOptionsEditor(
            composition = composition,
            exportOptionSettings = exportOptionSettings,
            onExportOptionsChanged = onExportOptionsChanged,
        )
    }
}

/**
 * A position named X gives "[X]". The positional importer compares lines with this same function,
 * so an exported empty position reads back as an empty slot.
 */
private fun emptySlotInPositionalTournamentClipboardText(position: DraftCompositionRules.ShipPosition) = "[${position.name}]"

/**
 * Shared with the points importer, which turns a line that trims to exactly this text into a null
 * slot.
 */
private const val EmptySlotClipboardText = "Empty Slot"

/**
 * Templates are read from the global settings at the time of the call, not passed in.
 */
internal suspend fun Composition.clipboardText(options: CompositionExportOptionSettings): String {
    return when {
        options.useTemplates -> clipboardTextWithTemplates(options, IxlavikContext.settings.compositionExportTemplates)
        else -> clipboardTextStandard(options)
    }
}

private suspend fun Composition.clipboardTextStandard(options: CompositionExportOptionSettings): String {

    val rules = tournament.rules.compositionRules

    return when (rules) {
        is PointsCompositionRules -> clipboardTextStandardForPointsBasedTournament(options, rules)
        is DraftCompositionRules -> clipboardTextStandardForPositionBasedTournament(options, rules)
    }
}

/**
 * Lays out a table: each ship name is left-aligned and its cost right-aligned, followed by a
 * dashed rule and a totals row that lines up with the columns above.
 */
private suspend fun Composition.clipboardTextStandardForPointsBasedTournament(
    options: CompositionExportOptionSettings,
    rules: PointsCompositionRules,
): String {

    if (ships.isEmpty()) {
        return "Empty Composition ($name)"
    }

    val shipsCosts = rules.shipsCost(this)
    // Only active ships are counted, so null slots and inactive ships never add to the count.
    val shipCount = ships.count { it?.active == true }
    val shipCountText = "$shipCount ships"
    val totalShipCostsText = shipsCosts.sum().toString()
    // The "+ "/"- " marker column appears only when inactive ships are both requested and actually
    // present.
    val showActiveColumn = options.includeInactiveShips && ships.any { it?.active == false }

    // Example: names "Rifter" and one null slot (measured as "Empty Slot", 10 chars), with count
    // text "3 ships" (7 chars), give 1 + 10 = 11. Inactive ships are measured even when they will
    // be omitted.
    val shipNameColLength = 1 + ships.maxOf { it?.shipType?.name?.length ?: EmptySlotClipboardText.length }
        .coerceAtLeast(shipCountText.length)

    // Example: costs 12 and 5 with total "17" give 1 + 2 = 3. The extra 1 guarantees at least one
    // space between the name and the right-aligned cost.
    val shipCostColLength = 1 + shipsCosts.maxOf { it.toString().length }
        .coerceAtLeast(totalShipCostsText.length)

    return buildString {

        append(name)
        append('\n')

        for ((i, ship) in ships.withIndex()) {

            if (ship == null) {
                // Two spaces keep empty slots aligned with the rows that carry a marker.
                if (showActiveColumn) {
                    append("  ")
                }
                append(EmptySlotClipboardText)
                append('\n')
                continue
            }

            // Omitted inactive ships produce no row at all.
            if (!ship.active && !options.includeInactiveShips) {
                continue
            }

            val shipName = ship.shipType.name
            val shipCost = shipsCosts[i].toString()

            if (showActiveColumn) {
                append(if (ship.active) "+ " else "- ")
            }
            append(shipName.padEnd(shipNameColLength))
            // Inactive rows end right after the padded name.
            if (ship.active) {
                // Intentionally leaving out the point values of inactive ships
                append(shipCost.padStart(shipCostColLength))
            }
            append('\n')
        }

        // The rule spans both columns, for example 11 + 3 = 14 dashes, or 16 with the marker
        // column. The importer recognises the layout by a line of more than five dashes.
        append("".padEnd(
            when (showActiveColumn) {
                true -> 2 + shipNameColLength + shipCostColLength
                false -> shipNameColLength + shipCostColLength
            },
            '-'
        ))
        append('\n')
        if (showActiveColumn) {
            append("  ")
        }
        // Because of the +1 in the column width, padding adds at least one space, so this line
        // contains " ships " with spaces on both sides, which the importer looks for in the last
        // non-blank line.
        append(shipCountText.padEnd(shipNameColLength))
        append(totalShipCostsText.padStart(shipCostColLength))

        if (options.includeUtilities) {
            append("\n\n")
            for (utility in utilitiesSummaryLines()) {
                append("${utility.count}x ${utility.name}: ${utility.summary}\n")
            }
        }

        // The notes block is written only when the note has text, even if includeNote is set.
        if (options.includeNote && note.isNotEmpty()) {
            append("\n\n")
            append("Notes:\n")
            append(note)
        }
    }
}

/**
 * Writes one row per index: the position prefix padded to a column, then the ship name, or
 * "[position name]" when the slot is empty.
 */
private suspend fun Composition.clipboardTextStandardForPositionBasedTournament(
    options: CompositionExportOptionSettings,
    rules: DraftCompositionRules,
): String {

    if (ships.isEmpty()) {
        return "Empty Composition ($name)"
    }

    val positions = rules.positions
    // The extra 1 leaves a space after the longest prefix.
    val positionPrefixColLength = 1 + positions.maxOf { it.prefix.length }

    return buildString {

        append(name)
        append('\n')

        // Runs to the longer of ships and positions, so unfilled positions still get a row and
        // ships past the last position become replacement rows.
        for (i in 0..maxOf(ships.lastIndex, positions.lastIndex)) {
            val position = positions.getOrNull(i)

            // Positions fill indices from zero, so once one is missing every later index is past
            // the positions too, and stopping here drops all replacement ships.
            if (position == null && !options.includeReplacementShips) {
                break
            }

            val ship = ships.getOrNull(i)

            // A null slot past the last position has nothing to show and gets no row.
            if (ship == null && position == null) {
                continue
            }

            // Replacement rows get "*", which is the prefix the importer expects past the last
            // position.
            val prefix = position?.prefix ?: "*"
            append(prefix.padEnd(positionPrefixColLength))

            // position cannot be null here, because the case where both the ship and the position
            // are null was skipped above.
            val slotText = when {
                ship != null -> ship.shipType.name
                else -> emptySlotInPositionalTournamentClipboardText(position!!)
            }
            append(slotText)

            append('\n')
        }

        if (options.includeUtilities) {
            val utilitiesSummaryLines = utilitiesSummaryLines()
            // Unlike the points layout, the blank-line separator is written only when there are
            // utility lines.
            if (utilitiesSummaryLines.any()) {
                append("\n\n")
                for (utility in utilitiesSummaryLines) {
                    append("${utility.count}x ${utility.name}: ${utility.summary}\n")
                }
            }
        }

        if (options.includeNote && note.isNotEmpty()) {
            append("\n\n")
            append("Notes:\n")
            append(note)
        }
    }
}

/**
 * Example: token "name" turns every "$name$" into the replacement.
 */
internal fun String.replaceTemplateToken(token: String, replacement: String): String {
    return this.replace("\$$token\$", replacement)
}

private suspend fun Composition.clipboardTextWithTemplates(
    options: CompositionExportOptionSettings,
    templatesSettings: CompositionExportTemplatesSettings
): String {

    val templateReplacements = CompositionTemplateReplacements(this@clipboardTextWithTemplates, templatesSettings)

    return buildString {

        append(templateReplacements.title())

        // Only non-null ships are copied, so empty slots never appear in template output.
        val remainingShips = ships.filterNotNullTo(mutableListOf())
        while (remainingShips.isNotEmpty()) {
            val ship = remainingShips.first()
            if (!ship.active && !options.includeInactiveShips) {
                remainingShips.removeFirst()
                continue
            }
            // Groups ships with the same type, fit and active flag into one entry with a count,
            // keeping the order of first appearance. Example: Rifter, Slasher, Rifter gives Rifter
            // with count 2, then Slasher with count 1. The group always contains ship itself, so
            // each pass removes at least one element and the loop ends.
            val sameShips = remainingShips.filter {
                it.shipType == ship.shipType && it.fitId == ship.fitId && it.active == ship.active
            }
            append(templateReplacements.ship(ship, sameShips.size))
            remainingShips.removeAll(sameShips)
        }

        val utilities = utilitiesSummaryLines()
        if (options.includeUtilities && utilities.isNotEmpty()) {
            append("\n")
            for (utility in utilities) {
                append(templateReplacements.utilityLine(utility))
            }
        }

        if (options.includeNote && note.isNotEmpty()) {
            append("\n")
            append(templateReplacements.note())
        }
    }
}

/**
 * Returns null for text with no non-blank lines. Ship names are looked up through the EveData
 * context.
 */
context(EveData)
fun compositionFromClipboardText(text: String, tournament: Tournament): StoredComposition? {

    val nonBlankLines = text.lines().filterNot { it.isBlank() }

    // if no lines, nothing to do at all
    if (nonBlankLines.isEmpty()) {
        return null
    }

    return when (val rules = tournament.rules.compositionRules) {
        is PointsCompositionRules -> compositionFromClipboardTextForPointsBasedTournament(nonBlankLines)
        is DraftCompositionRules -> compositionFromClipboardTextForPositionBasedTournament(nonBlankLines, rules)
    }
}

context(EveData)
private fun compositionFromClipboardTextForPointsBasedTournament(
    nonBlankLines: List<String>
): StoredComposition? {
    val eveData = this@EveData

    // The standard layout is recognised by a line of six or more dashes together with a last
    // non-blank line containing " ships ".
    val isIxlavikFormat = nonBlankLines.any { it.length > 5 && it.all { c -> c == '-' } } &&
        nonBlankLines.last().contains(" ships ")

    val name: String
    val shipNames = nonBlankLines.toMutableList()

    if (isIxlavikFormat) {
        name = shipNames.removeFirst()
    } else {
        name = "Pasted Composition"
    }

    val storedCompositionShips = ArrayList<StoredCompositionShip?>()

    for (line in shipNames) {

        // Parsing stops at the dashed rule, so the totals row and anything after it are never read
        // as ships.
        if (isIxlavikFormat && line.all { it == '-' }) {
            break;
        }

        var shipName = line

        // Trimming lets a marker-padded "  Empty Slot" still match.
        if (shipName.trim() == EmptySlotClipboardText) {
            storedCompositionShips.add(null)
            continue
        }

        // "+ " and "- " are read as markers only in the recognised layout; any other text counts
        // as active.
        val active = when {
            isIxlavikFormat -> when {
                shipName.startsWith("+ ") -> {
                    shipName = shipName.substring(2)
                    true
                }
                shipName.startsWith("- ") -> {
                    shipName = shipName.substring(2)
                    false
                }
                else -> true
            }
            else -> true
        }

        // Strips the right-aligned cost and padding; for example "Rifter      12" becomes
        // "Rifter".
        shipName = shipName.trimEnd { it.isDigit() || it.isWhitespace() }
        var shipType: ShipType? = null

        // Drop trailing words until the remaining text names a ship type
        while (true) {
            // Looks up the current text before shortening it. Example: "Caracal Navy Issue armor"
            // fails, then "Caracal Navy Issue" is found. If the text becomes empty without a
            // match, the line is dropped without leaving a placeholder slot.
            shipType = eveData.shipTypeOrNull(shipName)
            shipName = shipName.trimEnd { !it.isWhitespace() }.trimEnd()

            when {
                shipType != null -> break
                shipName.isEmpty() -> break
            }
        }

        if (shipType != null) {
            // Pasted ships carry no fit id.
            storedCompositionShips.add(StoredCompositionShip(shipType.itemId, null, active))
        }
    }

    // Returns null when no ship or empty slot was parsed.
    return when {
        storedCompositionShips.isEmpty() -> null
        else -> StoredComposition(
            name = name,
            ships = storedCompositionShips,
        )
    }
}

context(EveData)
private fun compositionFromClipboardTextForPositionBasedTournament(
    nonBlankLines: List<String>,
    rules: DraftCompositionRules,
): StoredComposition? {
    val eveData = this@EveData

    val positions = rules.positions

    // The first line is taken as the name, and every later line must start with the prefix of the
    // position at its index, or "*" past the last position. With a single non-blank line the range
    // is empty and the check passes.
    val isIxlavikFormat = nonBlankLines.subList(1, nonBlankLines.size).withIndex().all { (i, line) ->
        val prefix = positions.getOrNull(i)?.prefix ?: "*"
        line.startsWith(prefix)
    }

    val name: String
    val shipNames = nonBlankLines.toMutableList()

    if (isIxlavikFormat) {
        name = shipNames.removeFirst()
    } else {
        name = "Pasted Composition"
    }

    // nextPosition is the position the next parsed ship will fill. It becomes null once the
    // positions run out, and later ships are then stored as inactive replacements.
    val positionsIterator = positions.iterator()
    var nextPosition: DraftCompositionRules.ShipPosition? = positionsIterator.next()
    val storedCompositionShips = ArrayList<StoredCompositionShip?>()

    for (shipNameLine in shipNames) {

        var shipName = shipNameLine
        var shipType: ShipType? = null

        if (isIxlavikFormat) {
            // Removes the prefix and its padding, so that "1  Rifter" would become "Rifter".
            shipName = shipName.removePrefix(nextPosition?.prefix ?: "*").trim()
        }

        if (!isIxlavikFormat) {
            // Drop trailing words until the remaining text names a ship type
            while (true) {

                shipType = eveData.shipTypeOrNull(shipName)
                shipName = shipName.trimEnd { !it.isWhitespace() }.trimEnd()

                when {
                    shipType != null -> break
                    shipName.isEmpty() -> break
                }
            }
        } else if (nextPosition != null && shipName == emptySlotInPositionalTournamentClipboardText(nextPosition)) {
            storedCompositionShips.add(null)
        } else {
            shipType = eveData.shipType(shipName)
        }

        if (shipType != null) {
            // A ship is active only while it fills a position; past the last one it is stored as
            // inactive.
            storedCompositionShips.add(StoredCompositionShip(shipType.itemId, null, nextPosition != null))
        }

        // In the recognised layout every line uses up a position. In free text only lines that
        // matched a ship do, so unrecognised lines do not shift later ships onto the wrong
        // positions.
        if (isIxlavikFormat || shipType != null) {
            nextPosition = when {
                positionsIterator.hasNext() -> positionsIterator.next()
                else -> null
            }
        }
    }

    // Free text carries no positions, so ships are reordered greedily. For each position whose
    // ship is not legal there, the first later ship that is legal is swapped in. Example: if only
    // frigates are legal in the first position, [cruiser, frigate] becomes [frigate, cruiser].
    // Earlier choices are never revisited.
    if (!isIxlavikFormat) {
        for ((i, position) in positions.withIndex()) {
            val shipId = storedCompositionShips.getOrNull(i)?.shipTypeId
            val shipType = shipId?.let { eveData.shipType(it) }
            if (shipType in position.legalShipTypes) {
                continue
            }

            val j = (i + 1..storedCompositionShips.lastIndex).firstOrNull {
                storedCompositionShips[it]?.let { eveData.shipType(it.shipTypeId) } in position.legalShipTypes
            }

            if (j != null) {
                storedCompositionShips.swap(i, j)
            }
        }
    }

    // Returns null when no ship or empty slot was parsed.
    return when {
        storedCompositionShips.isEmpty() -> null
        else -> StoredComposition(
            name = name,
            ships = storedCompositionShips,
        )
    }
}

/**
 * Options that export only the ships, with no inactive or replacement ships, utilities, notes or
 * templates.
 */
internal val ExportCompositionOnly = CompositionExportOptionSettings(
    includeInactiveShips = false,
    includeReplacementShips = false,
    includeNote = false,
    includeUtilities = false,
    useTemplates = false,
)

/**
 * Matches "$eftFit(...)$" and captures the text inside the parentheses. Because .* is greedy, the
 * capture runs to the last ")$" on the line.
 */
internal val EftFitTokenRegex = "\\\$eftFit\\((.*)\\)\\\$".toRegex()
