/*
 * Defines the fit export formats and a dialog that edits the export settings and, on confirm,
 * turns them into options for the export callback. The dialog keeps no state of its own. Edits go
 * out through onValuesChange, and the caller must pass the new values back in for both the editor
 * and the export to see them.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import ixlavik.FitExportOptionSettings
import ixlavik.formats.EftExportOptions
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

/**
 * The format a fit is exported in, with its options.
 */
sealed interface FitExportOptions {
    data class Eft(val eftOptions: EftExportOptions) : FitExportOptions
}

/**
 * EFT is the only format, so the settings' EFT options are wrapped as they are.
 */
fun toFitExportOptions(settings: FitExportOptionSettings): FitExportOptions = FitExportOptions.Eft(settings.eft)

/**
 * Edits the export options (kept by [onValuesChange]) and exports with them.
 */
@Composable
fun FitExportOptionsDialog(
    values: FitExportOptionSettings,
    onValuesChange: (FitExportOptionSettings) -> Unit,
    onDismissRequest: () -> Unit,
    title: String,
    onClickExport: (FitExportOptions) -> Unit,
) {
    InnerDialog(
        title = title,
        confirmText = "Export",
        onConfirm = { onClickExport(toFitExportOptions(values)) },
        onDismiss = onDismissRequest,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        FitExportOptionsEditor(values, onChange = onValuesChange)
    }
}
