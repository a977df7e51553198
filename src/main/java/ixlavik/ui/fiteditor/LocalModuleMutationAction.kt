/*
 * Undoable fit-editor step that pairs an optional module-setting action with writing mutated
 * attribute values onto the slot's representative module, saving the fits after each write.
 * perform runs the setting action and then applies the new values; revert undoes the setting
 * action and then restores the previous values.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import eve.data.Attribute
import ixlavik.IxlavikContext
import ixlavik.utils.UndoRedoAction

class LocalModuleMutationAction(
    private val newAttributeValues: Array<Pair<Attribute<*>, Double>>?,
    private val moduleSettingActionState: MutableState<FitEditingAction?>,
    private val slotGroup: SingleModuleSlot,
    private val prevAttributeValues: Array<Pair<Attribute<*>, Double>>?
): UndoRedoAction<FitEditorUndoRedoContext> {

    context(FitEditorUndoRedoContext)
    override suspend fun perform() {
        // The state is read when this runs, so perform and revert act on whatever action it holds
        // at that moment.
        moduleSettingActionState.value?.perform()
        // Without new values, only the setting action runs.
        val values = newAttributeValues ?: return
        IxlavikContext.fits.modifyAndSave {
            // The !! throws if the slot has no representative module by this point.
            val repModule = slotGroup.repModule!!
            setMutatedAttributeValues(repModule.type, *values)
        }
    }

    context(FitEditorUndoRedoContext)
    override suspend fun revert() {
        moduleSettingActionState.value?.revert()
        // Only restore the previous values if a mutation was actually applied
        newAttributeValues ?: return
        val values = prevAttributeValues ?: return
        IxlavikContext.fits.modifyAndSave {
            val repModule = slotGroup.repModule!!
            setMutatedAttributeValues(repModule.type, *values)
        }
    }
}
