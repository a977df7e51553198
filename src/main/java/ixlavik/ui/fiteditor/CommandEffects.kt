/*
 * Builds the fit editor's "Command Fits" section and an autosuggest that offers fits able to
 * command the edited fit. The section hands rendering to RemoteEffectsSection with
 * command-specific labels, test tags and row editor. The suggester is remembered per fit and its
 * current command effects.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString

import compose.widgets.GridScope

import ixlavik.FitHandle
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.utils.AutoSuggest

/**
 * The row for selecting a new commanding fit.
 */
private val EditedCommandEffectRow: EditedRemoteEffectRow<RemoteEffectSelection.Fit> = EditedCommandEffectRowContent

/**
 * Suggests fits that can fit command bursts, excluding the fit itself and the fits already commanding it.
 */
@Composable
internal fun rememberCommandingFitsAutoSuggest(fit: Fit): suspend (String) -> List<FitHandle>? {
    val commandingFits = fit.commandEffects
    // Keying on commandingFits as well as fit rebuilds the exclusion set whenever a command effect
    // is added or removed.
    return remember(fit, commandingFits) {
        val ignoredFitHandles = LinkedHashSet<FitHandle>().apply {
            // For fit A already commanded by B, the set becomes {B, A}.
            commandingFits.mapTo(this) { IxlavikContext.fits.handleOf(it.source) }
            add(IxlavikContext.fits.handleOf(fit))
        }
        AutoSuggest { text ->
            with(IxlavikContext) {
                // A null result from queryFits passes through the safe call, so the suggester
                // returns null rather than an empty list.
                queryFits(text)?.filter { handle ->
                    val shipType = eveData.shipType(handle.shipTypeId)
                    // Each suggested fit's ship type must be able to fit command bursts.
                    eveData.canFitCommandBursts(shipType) && handle !in ignoredFitHandles
                }
            }
        }
    }
}

/**
 * Drone and module-effect tags are null, so only module-affecting rows are tagged. The remembered
 * emptyRowId lambda always yields null and keeps one instance across recompositions.
 */
@Composable
fun GridScope.CommandEffectsSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int =
    RemoteEffectsSection(
        firstRowIndex = firstRowIndex,
        isFirst = isFirst,
        fit = fit,
        remoteEffects = fit.commandEffects,
        title = AnnotatedString("Command Fits"),
        actions = CommandEffectFitActions,
        effectRowTag = TestTags.FitEditor::commandEffectRow,
        moduleAffectingRowTag = TestTags.FitEditor::commandEffectAffectingModuleRow,
        moduleAffectingChargeRowTag = TestTags.FitEditor::commandEffectAffectingModuleChargeRow,
        droneAffectingRowTag = null,
        moduleEffectRowTag = null,
        moduleEffectChargeRowTag = null,
        droneEffectRowTag = null,
        emptyLabel = "Empty Command Fit Slot",
        emptyTestTag = "command-effect-row-empty",
        emptyRowId = remember { { null } },
        editedEffectRow = EditedCommandEffectRow
    )
