/*
 * Builds the fit editor's hostile and friendly remote-effect sections, which differ only in a
 * hostile flag, the fit's effect list, labels, test tags and the editing row. Each section hands
 * its parts to RemoteEffectsSection. The editing row offers one suggestion list that merges other
 * fits with offensive or assistive modules and drones. The action objects turn pasted clipboard
 * text into a selection. Both paths make Module selections for modules and Drone selections for
 * drones, using DEFAULT_EFFECT_DRONE_AMOUNT when no count is known.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleOrDroneType
import eve.data.ModuleType
import ixlavik.FitHandle
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.utils.AutoSuggest

/**
 * Drone count used when pasted clipboard text gives no amount, and for drones picked from the
 * suggestions.
 */
const val DEFAULT_EFFECT_DRONE_AMOUNT = 5

/**
 * Initialised once from a getter that builds a new instance on every read, so every hostile
 * section shares this one row object.
 */
private val EditedHostileEffectRow: EditedRemoteEffectRow<RemoteEffectSelection> =
    hostileEditedEffectRow

private val EditedFriendlyEffectRow: EditedRemoteEffectRow<RemoteEffectSelection> =
    friendlyEditedEffectRow

private fun EveData.clipboardTextToHostileRemoteEffectSelection(
    text: String,
): RemoteEffectSelection? {
    return clipboardTextToRemoteEffectSelection(text, isHostile = true)
}

private fun EveData.clipboardTextToFriendlyRemoteEffectSelection(
    text: String,
): RemoteEffectSelection? {
    return clipboardTextToRemoteEffectSelection(text, isHostile = false)
}

/**
 * Tries a module first, then a drone group, so text that parses as a module of the wrong kind
 * still reaches the drone check. Returns null when neither parses or the kind doesn't match, e.g.
 * an assistive module pasted into hostile effects.
 */
private fun EveData.clipboardTextToRemoteEffectSelection(
    text: String,
    isHostile: Boolean,
): RemoteEffectSelection? {
    // An item that is neither offensive nor assistive is rejected in both sections.
    fun EveItemType.isCorrectKind(): Boolean {
        return if (isHostile) isOffensive else isAssistive
    }

    moduleFromClipboardText(text)?.let { module ->
        if (module.isCorrectKind()) {
            return RemoteEffectSelection.Module(module)
        }
    }

    // A pasted drone group with a null amount becomes 5 drones.
    droneGroupFromClipboardText(text)?.let { (drone, amount) ->
        if (drone.isCorrectKind()) {
            return RemoteEffectSelection.Drone(
                drone,
                amount ?: DEFAULT_EFFECT_DRONE_AMOUNT,
            )
        }
    }

    return null
}

@Composable
private fun mergeToEffectSelectionAutoSuggest(
    fitHandlesAutoSuggest: AutoSuggest<FitHandle>,
    modulesAndDronesAutoSuggest: AutoSuggest<ModuleOrDroneType>,
): AutoSuggest<RemoteEffectSelection> =
    remember(fitHandlesAutoSuggest, modulesAndDronesAutoSuggest) {
        AutoSuggest { query ->
            val fitHandles = fitHandlesAutoSuggest(query)
            val modulesAndDrones = modulesAndDronesAutoSuggest(query)

            // Null only when both sources return null. If only one does, it counts as empty, so 3
            // fits and null modules give just the 3 fits.
            if (fitHandles == null && modulesAndDrones == null) {
                null
            } else {
                mergeLists(fitHandles ?: emptyList(), modulesAndDrones ?: emptyList())
            }
        }
    }

@Composable
private fun rememberRemoteFitsAutoSuggest(): AutoSuggest<FitHandle> {
    // Remembered with no keys, so one instance lives for the whole composition. Each call queries
    // IxlavikContext afresh.
    return remember {
        AutoSuggest { text -> IxlavikContext.queryFits(text) }
    }
}

/**
 * Interleaves the two lists, putting the module or drone at each index before the fit at the same index.
 */
private fun mergeLists(
    fitHandles: List<FitHandle>,
    modulesAndDrones: List<ModuleOrDroneType>,
): List<RemoteEffectSelection> = buildList {
    val fitHandlesSize = fitHandles.size
    val modulesAndDronesSize = modulesAndDrones.size

    val maxSize = maxOf(fitHandlesSize, modulesAndDronesSize)

    // Runs to the longer list's size, and each branch skips indices past its own list. For
    // example, modules [A, B] and fits [x, y, z] give A, x, B, y, z.
    for (index in 0 until maxSize) {
        if (index < modulesAndDronesSize) {
            val moduleOrDrone = modulesAndDrones[index]

            // A when expression without else compiles only if exhaustive, so these two cases cover
            // every ModuleOrDroneType. A suggested drone always starts at 5.
            val toAdd =
                when (moduleOrDrone) {
                    is ModuleType -> RemoteEffectSelection.Module(moduleOrDrone)

                    is DroneType -> RemoteEffectSelection.Drone(moduleOrDrone, DEFAULT_EFFECT_DRONE_AMOUNT)
                }
            add(toAdd)
        }
        if (index < fitHandlesSize) {
            add(RemoteEffectSelection.Fit(fitHandles[index]))
        }
    }
}

/**
 * Wires the fit's hostile effect list and hostile-specific tags and labels into the shared
 * section, returning RemoteEffectsSection's Int result unchanged.
 */
@Composable
fun GridScope.HostileEffectsSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    val effects = fit.hostileEffects

    return RemoteEffectsSection(
        title = AnnotatedString("Hostile \u0415ffects"),
        firstRowIndex = firstRowIndex,
        isFirst = isFirst,
        fit = fit,
        remoteEffects = effects,
        actions = HostileEffectFitActions,
        effectRowTag = TestTags.FitEditor::hostileEffectRow,
        moduleAffectingRowTag = TestTags.FitEditor::hostileEffectAffectingModuleRow,
        moduleAffectingChargeRowTag =
            TestTags.FitEditor::hostileEffectAffectingModuleChargeRow,
        droneAffectingRowTag = TestTags.FitEditor::hostileEffectAffectingDroneRow,
        moduleEffectRowTag = TestTags.FitEditor::hostileModuleEffectRow,
        moduleEffectChargeRowTag = TestTags.FitEditor::hostileModuleEffectChargeRow,
        droneEffectRowTag = TestTags.FitEditor::hostileDroneEffectRow,
        emptyLabel = "Empty Hostile Effect Slot",
        emptyTestTag = "hostile-effect-row-empty",
        emptyRowId = hostileEffectEmptySlot,
        editedEffectRow = EditedHostileEffectRow,
    )
}

/**
 * Mirrors HostileEffectsSection, using the friendly list, actions, tags and editing row.
 */
@Composable
fun GridScope.FriendlyEffectsSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    val effects = fit.friendlyEffects

    return RemoteEffectsSection(
        title = AnnotatedString("Friendly Effects"),
        firstRowIndex = firstRowIndex,
        isFirst = isFirst,
        fit = fit,
        remoteEffects = effects,
        actions = FriendlyEffectFitActions,
        effectRowTag = TestTags.FitEditor::friendlyEffectRow,
        moduleAffectingRowTag = TestTags.FitEditor::friendlyEffectAffectingModuleRow,
        moduleAffectingChargeRowTag = TestTags.FitEditor::friendlyEffectAffectingModuleChargeRow,
        droneAffectingRowTag = TestTags.FitEditor::friendlyEffectAffectingDroneRow,
        moduleEffectRowTag = TestTags.FitEditor::friendlyModuleEffectRow,
        moduleEffectChargeRowTag = TestTags.FitEditor::friendlyModuleEffectChargeRow,
        droneEffectRowTag = TestTags.FitEditor::friendlyDroneEffectRow,
        emptyLabel = "Empty Friendly Effect Slot",
        emptyTestTag = "friendly-effect-row-empty",
        emptyRowId = friendlyEffectEmptySlot,
        editedEffectRow = EditedFriendlyEffectRow,
    )
}

/**
 * Picks another fit, or an offensive (for hostile) or assistive (for friendly) module or drone
 * group.
 */
private class EditedHostileFriendlyEffectRow(private val isHostile: Boolean) : EditedRemoteEffectRow<RemoteEffectSelection> {
    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        onRemoteEffectSelected: (RemoteEffectSelection) -> Unit,
        onEditingCancelled: () -> Unit
    ) {
        // Handle of the fit being edited, used below so a fit cannot pick itself as its own remote
        // effect.
        val fitHandle = IxlavikContext.fits.handleOf(LocalFit.current)
        val remoteFits = rememberRemoteFitsAutoSuggest()
        // Keyed on the handle so the filter follows the edited fit. Only that one handle is
        // dropped, and a null query result stays null.
        val otherFits = remember(remoteFits, fitHandle) { AutoSuggest { query -> remoteFits(query)?.filter { it != fitHandle } } }
        // The hostile flag picks which module-and-drone suggester feeds the merged list.
        val modulesAndDrones = with(IxlavikContext.autoSuggest) { if (isHostile) hostileModulesAndDrones else friendlyModulesAndDrones }
        scope.RemoteEffectSelectorRow(
            if (isHostile) "Hostile fit, module or drone" else "Friendly fit, module or drone",
            mergeToEffectSelectionAutoSuggest(otherFits, modulesAndDrones),
            onRemoteEffectSelected,
            onEditingCancelled
        )
    }
}

/**
 * A getter with no backing field, so each read creates a new row object.
 */
private val hostileEditedEffectRow: EditedRemoteEffectRow<RemoteEffectSelection>
    get() = EditedHostileFriendlyEffectRow(isHostile = true)

private val friendlyEditedEffectRow: EditedRemoteEffectRow<RemoteEffectSelection>
    get() = EditedHostileFriendlyEffectRow(isHostile = false)

/**
 * Passed as emptyRowId to identify the section's empty slot row.
 */
private const val hostileEffectEmptySlot = "hostile-effect-empty-slot"

private const val friendlyEffectEmptySlot = "friendly-effect-empty-slot"

/**
 * Binds the hostile flag, the fit's hostile effect list and the clipboard parser that accepts only
 * offensive items.
 */
object HostileEffectFitActions : RemoteEffectFitActions<RemoteEffectSelection>(
    true, Fit::hostileEffects, EveData::clipboardTextToHostileRemoteEffectSelection
)

/**
 * Friendly counterpart, taking the friendly effect list and accepting only assistive items from
 * the clipboard.
 */
object FriendlyEffectFitActions : RemoteEffectFitActions<RemoteEffectSelection>(
    false, Fit::friendlyEffects, EveData::clipboardTextToFriendlyRemoteEffectSelection
)
