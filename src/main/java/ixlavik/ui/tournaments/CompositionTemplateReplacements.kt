package ixlavik.ui.tournaments

import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.formats.EftExportOptions
import ixlavik.formats.toEft
import ixlavik.tournaments.Composition
import ixlavik.ui.shortName

/**
 * The lines of a composition's clipboard text made from the export templates of the settings, each
 * template with its "$token$"s replaced; every line ends with a newline.
 */
internal class CompositionTemplateReplacements(
    private val composition: Composition,
    private val templates: CompositionExportTemplatesSettings,
) {
    fun title() = templates.compositionExportTitleTemplate
        .replaceTemplateToken("compName", composition.name) + "\n"

    /**
     * "$eftFit(charges, implants)$" is the EFT text of the ship's fit with the listed sections; it
     * and "$fitName$" are empty for a ship without a fit.
     */
    fun ship(ship: Composition.Ship, count: Int): String {
        val storedFit = ship.fitId?.let(IxlavikContext.fits::handleById)?.storedFit
        return templates.compositionExportShipTemplate
            .replaceTemplateToken("shipCount", count.toString())
            .replaceTemplateToken("shipName", ship.shipType.name)
            .replaceTemplateToken("shipShortName", ship.shipType.shortName())
            .replaceTemplateToken("fitName", storedFit?.name ?: "")
            .replace(EftFitTokenRegex) { match ->
                val sections = match.groupValues[1].split(',').map { it.trim() }
                storedFit?.let {
                    IxlavikContext.eveData.toEft(
                        it,
                        EftExportOptions(
                            includeCharges = "charges" in sections,
                            includeImplants = "implants" in sections,
                            includeBoosters = "boosters" in sections,
                            includeCargo = "cargo" in sections,
                            includeMutations = "mutations" in sections,
                        )
                    )
                } ?: ""
            } + "\n"
    }

    fun utilityLine(utility: UtilitySummaryLine) = templates.compositionExportUtilityTemplate
        .replaceTemplateToken("utilityCount", utility.count.toString())
        .replaceTemplateToken("utilityName", utility.name)
        .replaceTemplateToken("utilitySummary", utility.summary) + "\n"

    fun note() = templates.compositionExportNotesTemplate.replaceTemplateToken("note", composition.note) + "\n"
}
