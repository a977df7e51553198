/*
 * Lets the user pick an XML file, parses it on the IO dispatcher, and splits the parsed fits into
 * ones that duplicate stored fits and new ones. New fits are shown as checkable rows and are all
 * selected at first. Stored duplicates and fits that failed to parse are shown only as lists. The
 * confirm button hands the checked set to a callback, which launches the database insert in the
 * caller's scope. The selectedFits set is shared by the rows, the Select All and Deselect All
 * buttons, and the confirm button.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.FlatButtonWithText
import compose.widgets.LazyColumnExt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ixlavik.IxlavikContext
import ixlavik.formats.UnloadedFit
import ixlavik.formats.XmlFitsResult
import ixlavik.formats.parseXmlFits
import ixlavik.storage.StoredFit
import ixlavik.storage.produceDuplicateFitDetector
import ixlavik.ui.widgets.CheckmarkedRow
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.mutableStateSetOf
import java.io.File

/**
 * Asks for an XML file, then shows its fits; the chosen ones are added in [coroutineScope], which should
 * outlive this. [onDone] is called when the file choice is cancelled or the fits dialog closes.
 */
@Composable
fun ImportFitsFromXml(coroutineScope: CoroutineScope, onDone: () -> Unit) {
    // Stays null until a file is picked; once set, the picker is replaced by the dialog for the
    // rest of this composition.
    var file by remember { mutableStateOf<File?>(null) }
    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val chosenFile = file
    if (chosenFile == null) {
        NativeReadFilePickerDialog("Import Fits from XML", extensionFilenameFilter(true, "xml")) {
            // A null result means the picker was cancelled, so onDone is called and no dialog is
            // shown.
            if (it == null) onDone() else file = it
        }
    } else {
        // onImport copies the live selection with toList before launching, so the coroutine works
        // on a snapshot even if the set changes afterwards.
        ImportFitsFromXmlDialog(
            chosenFile,
            onImport = { fits -> fits.toList().let { chosen -> coroutineScope.launch { IxlavikContext.fits.addAll(chosen) } } },
            onDismiss = onDone
        )
    }
}

@Composable
fun ImportFitsFromXmlDialog(file: File, onImport: (Collection<StoredFit>) -> Unit, onDismiss: () -> Unit) {
    // Keyed on file, so a different file starts with an empty selection.
    val selectedFits = remember(file) { mutableStateSetOf<StoredFit>() }
    val loadResult = remember { mutableStateOf<XmlFitsResult?>(null) }

    // Parsing runs off the main thread, and the effect restarts if file changes.
    LaunchedEffect(file) {
        loadResult.value = withContext(Dispatchers.IO) { file.parseXmlFits() }
    }

    // Its value is null until the detector is ready, which the status and content below both
    // check.
    val duplicateFitDetector = produceDuplicateFitDetector(IxlavikContext.fits)
    // Loading is checked before processing. Once both are done the status reads, for example,
    // "Loaded 8/10 fits" when fits holds 8 entries and totalFitsCount is 10.
    val status = when {
        loadResult.value == null -> "Loading fits"
        duplicateFitDetector.value == null -> "Processing fits"
        else -> "Loaded ${loadResult.value!!.fits.size}/${loadResult.value!!.totalFitsCount} fits"
    }

    // Confirm needs a loaded result and at least one checked fit. It passes the live set, which
    // the caller copies.
    InnerDialog(
        status,
        "Import Selected Fits",
        "Close",
        onConfirm = { onImport(selectedFits) },
        onDismiss = onDismiss,
        confirmEnabled = loadResult.value != null && selectedFits.isNotEmpty()
    ) {
        Column(modifier = Modifier.size(400.dp)) content@{
            // Each early return leaves a placeholder Text inside the Column until its state is
            // ready.
            val result = loadResult.value ?: return@content Text("Loading fits from ${file.name}")
            val detector = duplicateFitDetector.value ?: return@content Text("Processing existing fits")

            // Sorting by name is redone only when a new result arrives.
            val sorted = remember(result) { result.fits.sortedBy { it.name } }
            // Fits that duplicate one already stored go to the first list
            val (existing, new) = remember(sorted) { sorted.partition { detector.duplicateOfExists(it) } }

            // Keyed on the new list, so every new fit is selected once, and recomposition does not
            // re-add fits the user has unchecked.
            LaunchedEffect(new) {
                selectedFits.addAll(new)
            }

            if (new.isNotEmpty()) {
                Text(
                    "Select fits to import:",
                    modifier = Modifier.padding(bottom = IxlavikTheme.spacing.xxsmall)
                )
                // Weight 2f against 1f for the other lists gives this list twice the height of
                // each of them.
                LazyColumnExt(modifier = Modifier.fillMaxWidth().weight(2f)) {
                    items(new) { fit ->
                        val selected by remember(selectedFits, fit) { derivedStateOf { fit in selectedFits } }
                        // Checking a row adds the fit to selectedFits, and unchecking removes it.
                        LoadedFitItem(
                            fit,
                            selected = selected,
                            onSelectedChanged = {
                                if (it) selectedFits += fit else selectedFits -= fit
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            // Duplicates are shown without checkboxes, so they can never be imported from this
            // dialog.
            if (existing.isNotEmpty()) {
                Text(
                    "Fits already in your database:",
                    modifier = Modifier.padding(
                        top = IxlavikTheme.spacing.xlarge,
                        bottom = IxlavikTheme.spacing.xxsmall
                    )
                )
                LazyColumnExt(
                    modifier = Modifier.fillMaxWidth().weight(1f)
                        .padding(start = IxlavikTheme.spacing.small)
                ) {
                    items(existing) { fit ->
                        ExistingFitItem(fit)
                    }
                }
            }

            Text(
                "* Abyssal/mutated items may be replaced by their Tech 1 counterparts.",
                modifier = Modifier.padding(top = IxlavikTheme.spacing.small),
                style = IxlavikTheme.textStyles.detailedText()
            )

            Row(
                modifier = Modifier.align(Alignment.End).padding(top = IxlavikTheme.spacing.small),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)
            ) {
                // selectedFits only ever gets fits from new, so a smaller size means some new fit
                // is unchecked. Adding to the set skips fits that are already in it.
                FlatButtonWithText("Select All", enabled = selectedFits.size < new.size) {
                    selectedFits += new
                }
                // Clearing leaves confirm disabled until something is checked again.
                FlatButtonWithText("Deselect All", enabled = selectedFits.isNotEmpty()) {
                    selectedFits.clear()
                }
            }

            // Failed fits are listed with the name and ship type name read from the file.
            if (result.unsuccessful.isNotEmpty()) {
                Text(
                    "Could not load these fits:",
                    modifier = Modifier.padding(
                        top = IxlavikTheme.spacing.xlarge,
                        bottom = IxlavikTheme.spacing.xxsmall
                    )
                )
                LazyColumnExt(
                    modifier = Modifier.fillMaxWidth().weight(1f)
                        .padding(start = IxlavikTheme.spacing.small)
                ) {
                    items(result.unsuccessful) { unloadedFit ->
                        UnloadedFitItem(unloadedFit)
                    }
                }
            }
        }
    }
}

/**
 * The fit name takes the free width and ends in an ellipsis; the ship's short name stays at the
 * right edge.
 */
@Composable
private fun LoadedFitItem(fit: StoredFit, selected: Boolean, onSelectedChanged: (Boolean) -> Unit, modifier: Modifier) {
    CheckmarkedRow(selected, onSelectedChanged, modifier = modifier) {
        Text(
            fit.name,
            modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall).weight(1f),
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1
        )
        Text(
            IxlavikContext.eveData.shipType(fit.shipTypeId).shortName(),
            modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall)
                .padding(start = IxlavikTheme.spacing.small, end = 12.dp),
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            style = IxlavikTheme.textStyles.caption
        )
    }
}

/**
 * Shows the failed fit's name with its ship type name on a single line, ellipsized.
 */
@Composable
private fun UnloadedFitItem(unloadedFit: UnloadedFit) {
    Text(
        "${unloadedFit.name} (${unloadedFit.shipTypeName})",
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall),
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = 1
    )
}

@Composable
private fun ExistingFitItem(storedFit: StoredFit) {
    // Uses the nullable lookup and falls back to "Unknown". The lookup is remembered for each fit,
    // so it does not repeat on recomposition.
    val type = remember(storedFit) { IxlavikContext.eveData.shipTypeOrNull(storedFit.shipTypeId) }
    Text(
        "${storedFit.name} (${type?.name ?: "Unknown"})",
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall),
        overflow = TextOverflow.Ellipsis,
        softWrap = true,
        maxLines = 1
    )
}
