/*
 * Builds a per-utility summary of a tournament composition's active ships. Each ship's fit has its
 * modules tested against every Utility matcher, and online and offline modules are tallied per
 * ship. The tallies then become lines giving a count, a utility name and the ships that carry it.
 * The composable path loads fits asynchronously through produceState and renders the lines as a
 * styled, selectable AnnotatedString. The suspending utilitiesSummaryLines returns the same kind
 * of lines directly, and both paths share the tally and the line builder.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import eve.data.ShipType
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition
import ixlavik.ui.IxlavikTheme

@Composable
fun UtilitySummary(
    composition: Composition,
    modifier: Modifier,
) {
    // Starts as an empty map, so the first frames show "None" until the fits have loaded.
    val activeFitsByShip = activeFitsByShip(composition)
    // Keyed on the fits map, so the module tally is rebuilt only when a new map arrives.
    val shipAndCountsByUtility by remember(activeFitsByShip) {
        derivedStateOf {
            shipAndCountsByUtility(activeFitsByShip)
        }
    }
    // Counts every ship slot, including inactive and fitless ships, with empty slots grouped under
    // a null key.
    val shipTypeCount by remember(composition) {
        derivedStateOf {
            composition.getShipTypeCount()
        }
    }

    SelectionContainer {
        Column(
            modifier = modifier,
        ) {
            Text(
                text = "Utilities\n",
                style = IxlavikTheme.textStyles.mediumHeading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))
            if (shipAndCountsByUtility.isEmpty()) {
                Text(
                    text = "None",
                    fontWeight = FontWeight.Light,
                )
            } else {
                Text(
                    utilitiesSummary(
                        activeFitsByShip = activeFitsByShip,
                        shipAndCountsByUtility = shipAndCountsByUtility,
                        shipTypeCount = shipTypeCount,
                    )
                )
            }
        }
    }
}

/**
 * How many modules of a utility a ship has, online and offline.
 */
class UtilityCounts(var online: Int = 0, var offline: Int = 0)

/**
 * The engine fits of the composition's active ships that have a fit; empty until they are opened.
 */
@Composable
private fun activeFitsByShip(composition: Composition): Map<Composition.Ship, Fit> {
    val fits = IxlavikContext.fits
    /**
     * Inactive ships, ships without a fitId and ids with no handle are dropped before any fit is
     * loaded.
     */
    val shipsWithFitHandles = remember(composition) {
        derivedStateOf {
            composition.ships.mapNotNull { ship ->
                ship?.takeIf { it.active }?.fitId?.let(fits::handleById)?.let { ship to it }
            }
        }
    }
    /**
     * Restarts loading whenever the ship-to-handle pairs change, and resets to the empty initial
     * map each time the composable enters the composition.
     */
    return produceState(emptyMap(), shipsWithFitHandles.value) {
        value = fitByShip(fits, shipsWithFitHandles)
    }.value
}

/**
 * Loads each engine fit in turn inside the calling coroutine instead of through Compose state.
 */
private suspend fun suspendingActiveFitsByShip(
    composition: Composition,
): Map<Composition.Ship, Fit> =
    IxlavikContext.fits.let { fits ->
        composition.ships.mapNotNull { ship ->
            ship?.takeIf { it.active }?.fitId?.let { fits.handleById(it) }?.let { handle ->
                ship to fits.engineFitOf(handle)
            }
        }.toMap()
    }

suspend fun Composition.utilitiesSummaryLines(): List<UtilitySummaryLine> =
    suspendingActiveFitsByShip(composition = this).let { activeFitsByShip ->
        val shipAndCountsByUtility = shipAndCountsByUtility(activeFitsByShip = activeFitsByShip)
        val shipTypeCount = getShipTypeCount()
        utilitiesSummaryLines(
            activeFitsByShip = activeFitsByShip,
            shipAndCountsByUtility = shipAndCountsByUtility,
            shipTypeCount = shipTypeCount,
        )
    }

private fun utilitiesSummary(
    activeFitsByShip: Map<Composition.Ship, Fit>,
    shipAndCountsByUtility: Map<Utility, Map<Composition.Ship, UtilityCounts>>,
    shipTypeCount: Map<ShipType?, Int>,
): AnnotatedString = buildAnnotatedString {
    utilitiesSummaryLines(
        activeFitsByShip = activeFitsByShip,
        shipAndCountsByUtility = shipAndCountsByUtility,
        shipTypeCount = shipTypeCount,
    ).forEach { utilitySummaryLine ->
        withStyle(IxlavikTheme.textStyles.compositionUtilitySummaryCounts.toSpanStyle()) {
            // Spaces become non-breaking, so a wrap can fall at the ": " separator but not inside
            // the count, name or ship list.
            append("${utilitySummaryLine.count}x ${utilitySummaryLine.name}".replace(' ', '\u00A0'))
        }
        withStyle(IxlavikTheme.textStyles.compositionUtilitySummaryDetails.toSpanStyle()) {
            append(": ")
            append(utilitySummaryLine.summary.replace(' ', '\u00A0'))
        }
        appendLine()
    }
}

private fun utilitiesSummaryLines(
    activeFitsByShip: Map<Composition.Ship, Fit>,
    shipAndCountsByUtility: Map<Utility, Map<Composition.Ship, UtilityCounts>>,
    shipTypeCount: Map<ShipType?, Int>,
): List<UtilitySummaryLine> = buildList {
    // Each utility can yield up to two lines, online first, then an offline line prefixed "Offline
    // ".
    val statePrefixAndSelectorList = listOf(
        "" to UtilityCounts::online,
        "Offline " to UtilityCounts::offline,
    )
    // Iterating Utility.entries orders the lines by declaration order, not by map order.
    Utility.entries.forEach { utility ->
        shipAndCountsByUtility[utility]?.let { countsByShip ->
            statePrefixAndSelectorList.forEach { (statePrefix, countSelector) ->
                countsByShip.values.sumOf(countSelector).takeIf { it != 0 }?.let { utilityCount ->
                    val utilityName = "$statePrefix${utility.displayName}"
                    // With ship A holding two online modules and ship B one offline module, this
                    // yields "2x Name: A (2x)" and "1x Offline Name: B", and ships with a zero
                    // count are left out.
                    countsByShip.mapNotNull { (ship, counts) ->
                        countSelector(counts).takeIf { it != 0 }?.let { countOnShip ->
                            ship to countOnShip
                        }
                    }.joinToString { (ship, countOnShip) ->
                        val shipType = ship.shipType
                        // The fit name is added unless the ship type is unique in the composition
                        val shipName =
                            if (shipTypeCount[shipType] == 1)
                                shipType.name
                            else
                                "${shipType.name} ‑ ${IxlavikContext.fits.handleOf(activeFitsByShip[ship]!!).name}"
                        // A ship type used twice gives, for instance, "Type ‑ FitName (3x)", while
                        // a unique type with one module gives just "Type".
                        if (countOnShip == 1) shipName else "$shipName (${countOnShip}x)"
                    }.let { utilitySummary ->
                        UtilitySummaryLine(
                            count = utilityCount,
                            name = utilityName,
                            summary = utilitySummary,
                        )
                    }.let { utilitySummaryLine ->
                        add(utilitySummaryLine)
                    }
                }
            }
        }
    }
}

private fun shipAndCountsByUtility(
    activeFitsByShip: Map<Composition.Ship, Fit>,
): Map<Utility, Map<Composition.Ship, UtilityCounts>> = buildMap {
    // A module that matches several utilities is counted once under each of them.
    activeFitsByShip.forEach { (ship, fit) ->
        fit.modules.all.forEach { module ->
            module.type.let { moduleType ->
                Utility.entries.forEach { utility ->
                    if (utility.matcher(IxlavikContext.eveData, moduleType)) {
                        addUtility(ship = ship, utility = utility, online = module.online)
                    }
                }
            }
        }
    }
}

/**
 * The cast holds because every inner map is created below as a mutable map.
 */
@Suppress("UNCHECKED_CAST")
private fun MutableMap<Utility, Map<Composition.Ship, UtilityCounts>>.addUtility(
    ship: Composition.Ship,
    utility: Utility,
    online: Boolean,
) {
    (getOrPut(utility) {
        mutableMapOf()
    } as MutableMap<Composition.Ship, UtilityCounts>).run {
        getOrPut(ship) {
            UtilityCounts()
        }.run {
            // Online and offline modules of a utility are counted separately, so each ship's two
            // numbers always add up to its matching modules.
            if (online) {
                this.online++
            } else {
                offline++
            }
        }
    }
}

/**
 * Keys are ship types, with null slots counted under a null key; a count of 1 marks a type as
 * unique.
 */
private fun Composition.getShipTypeCount(): Map<ShipType?, Int> = ships.groupingBy { it?.shipType }.eachCount()
