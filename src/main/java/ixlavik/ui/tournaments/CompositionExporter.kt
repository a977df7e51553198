/*
 * Exports tournament compositions to the clipboard or to an XML file from Compose UI. A plain
 * clipboard copy runs at once in the given coroutine scope. The copy-with-options and XML export
 * calls only record a pending action and composition. content() must then be called from
 * composition to show the matching options dialog, message dialog or file picker. Closing the
 * options dialog, closing the message dialog or picking a file clears the pending state, after
 * which content() draws nothing.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ixlavik.CompositionExportOptionSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.NativeWriteFilePickerDialog

class CompositionExporter(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Backed by mutableStateOf so that setting them recomposes content(). The setter and clearer
     * always change both fields together.
     */
    private var pendingAction by mutableStateOf<ExportAction?>(null)
    private var pendingComposition by mutableStateOf<Composition?>(null)

    private fun setPendingAction(action: ExportAction, composition: Composition) {
        this.pendingAction = action
        this.pendingComposition = composition
    }

    private fun clearPendingAction() {
        this.pendingAction = null
        this.pendingComposition = null
    }

    private enum class ExportAction {
        COPY_TO_CLIPBOARD_WITH_OPTIONS,
        EXPORT_TO_XML
    }

    /**
     * Returns before the clipboard is written, since the work is launched in the scope. The
     * snackbar appears only after setText.
     */
    fun copyToClipboard(composition: Composition,
                        compositionExportOptionSettings: CompositionExportOptionSettings = ExportCompositionOnly) {
        coroutineScope.launch {
            val clipboardText = composition.clipboardText(compositionExportOptionSettings)
            clipboardManager.setText(AnnotatedString(clipboardText))
            snackbarHost.showSnackbar("Copied composition \"${composition.name}\" to clipboard")
        }
    }

    /**
     * Only records the request; no dialog appears until content() is composed.
     */
    fun copyToClipboardWithOptions(composition: Composition) {
        setPendingAction(ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS, composition)
    }

    fun exportToXml(composition: Composition) {
        setPendingAction(ExportAction.EXPORT_TO_XML, composition)
    }

    @Composable
    fun content() {
        // With no pending composition, nothing is drawn and the action is not checked.
        val composition = pendingComposition ?: return
        when (pendingAction) {
            ExportAction.COPY_TO_CLIPBOARD_WITH_OPTIONS -> {
                val settings = IxlavikContext.settings
                val compositionExportOptions = settings.compositionExportOptions
                // Remembered per settings object so the same lambda is passed on each
                // recomposition. Option changes are written straight back to settings.
                val onChangeCompositionExportOptions: (CompositionExportOptionSettings) -> Unit =
                    remember(settings) {
                        { newSettings ->
                            settings.compositionExportOptions = newSettings
                        }
                    }
                val onDismissRequest = remember(this) {
                    {
                        clearPendingAction()
                    }
                }
                // Keyed on the composition so that confirm copies the composition that is pending
                // now, not one captured earlier.
                val onConfirmAction = remember(this, composition) {
                    { exportOptions: CompositionExportOptionSettings ->
                        copyToClipboard(composition, exportOptions)
                    }
                }
                CompositionExportOptionsDialog(
                    composition,
                    compositionExportOptions,
                    onChangeCompositionExportOptions,
                    onDismissRequest,
                    "Copy to Clipboard",
                    onConfirmAction
                )
            }

            ExportAction.EXPORT_TO_XML -> {
                val fitsContext = IxlavikContext.fits
                // Only ships whose fit still exists count
                val containsFits = composition.ships.any { ship ->
                    val fitId = ship?.fitId
                    if (fitId != null) {
                        val storedFit = fitsContext.handleById(fitId)?.storedFit
                        storedFit != null
                    } else {
                        false
                    }
                }
                if (!containsFits) {
                    val standardDialogs = LocalStandardDialogs.current
                    val onClose = remember(this) {
                        {
                            clearPendingAction()
                        }
                    }
                    standardDialogs.showConfirmDialog(
                        "No fits specified in composition \"${composition.name}\"",
                        "Close",
                        onClose
                    )
                } else {
                    val filenameFilter = extensionFilenameFilter(true, "xml")
                    // Pending state is cleared first, so the picker is not shown again on the next
                    // recomposition. A null file ends the export with nothing written.
                    val onResult = remember(this, composition, fitsContext) {
                        { file: File? ->
                            clearPendingAction()
                            if (file != null) {
                                // eveData is read before the launch, and the XML is then written
                                // on the IO dispatcher.
                                val eveData = IxlavikContext.eveData
                                coroutineScope.launch(Dispatchers.IO) {
                                    writeCompositionXml(file, eveData, composition, fitsContext)
                                }
                            }
                        }
                    }
                    NativeWriteFilePickerDialog(
                        "Specify XML file…",
                        "${composition.name}.xml",
                        filenameFilter,
                        onResult
                    )
                }
            }
            // No pending action, so nothing is shown.
            null -> {}
        }
    }
}
