/*
 * Copies a stored fit to the system clipboard as EFT text and confirms it with a snackbar, using
 * either the regular export options from settings or options chosen in a dialog. copyWithOptions
 * only records which fit is pending, and content must be composed for the dialog to appear. The
 * dialog's export click calls copy with the chosen options. The pending fit is Compose state, so
 * setting or clearing it recomposes content.
 */
package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.formats.toEft

@Stable
class FitCopier(
    private val clipboardManager: ClipboardManager,
    private val snackbarHost: SnackbarHostState,
    private val coroutineScope: CoroutineScope
) {
    // The fit whose export options dialog is shown; null when the dialog is closed
    private var fitHandleToExportWithOptions by mutableStateOf<FitHandle?>(null)

    fun copy(fitHandle: FitHandle, options: FitExportOptions? = null) {
        // With no options passed, the regular export options from settings are converted and used;
        // the dialog path always passes its own.
        val actualOptions = options ?:
            toFitExportOptions(IxlavikContext.settings.regularFitExportOptions)
        val eveData = IxlavikContext.eveData
        val fit = IxlavikContext.fits.storedFitOf(fitHandle)
        val shipType = eveData.shipType(fit.shipTypeId)
        when (actualOptions) {
            is FitExportOptions.Eft -> {
                val text = eveData.toEft(fit, actualOptions.eftOptions)
                clipboardManager.setText(AnnotatedString(text))
                // The clipboard is set at once; showSnackbar suspends, so it runs in the given
                // scope.
                coroutineScope.launch {
                    snackbarHost.showSnackbar("Copied \"${fitHandle.name}\" (${shipType.name}) to " +
                            "clipboard")
                }
            }
        }
    }

    fun copyWithOptions(fitHandle: FitHandle) {
        fitHandleToExportWithOptions = fitHandle
    }

    @Composable
    fun content() {
        fitHandleToExportWithOptions?.let { fitHandle ->
            val settings = IxlavikContext.settings
            // The dialog's values are stored in settings, so they carry over from one opening to
            // the next.
            FitExportOptionsDialog(
                values = settings.fitExportOptionsDialogValues,
                onValuesChange = {
                    settings.fitExportOptionsDialogValues = it
                },
                onDismissRequest = { fitHandleToExportWithOptions = null },
                title="Copy to Clipboard",
                onClickExport = { copy(fitHandle, it) }
            )
        }
    }
}
