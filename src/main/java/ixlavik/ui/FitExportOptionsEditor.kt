/*
 * Shows one checkbox for each part of an EFT export. Each toggle builds new settings from a copy
 * of the current EFT options with only that flag changed, and hands them to onChange. Nothing is
 * kept here, so the boxes show whatever options are passed back in.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import ixlavik.FitExportOptionSettings
import ixlavik.formats.EftExportOptions
import ixlavik.ui.widgets.CheckboxedText

/**
 * Checkboxes for the parts of a fit its export includes; each change reports the new options.
 */
@Composable
fun FitExportOptionsEditor(options: FitExportOptionSettings, onChange: (FitExportOptionSettings) -> Unit) {
    val eft = options.eft
    // Each option's lambda runs on the EFT options read above, so the new settings keep every
    // other flag as it was shown.
    @Composable
    fun Option(text: String, checked: Boolean, withOption: EftExportOptions.(Boolean) -> EftExportOptions) =
        CheckboxedText(text, checked, { onChange(FitExportOptionSettings(eft.withOption(it))) })

    Column {
        Option("Charges", eft.includeCharges) { copy(includeCharges = it) }
        Option("Implants", eft.includeImplants) { copy(includeImplants = it) }
        Option("Boosters", eft.includeBoosters) { copy(includeBoosters = it) }
        Option("Cargo", eft.includeCargo) { copy(includeCargo = it) }
        Option("Mutations", eft.includeMutations) { copy(includeMutations = it) }
    }
}
