/*
 * Renders the main window's fit list panel: a search field with pinnable queries, a sorted,
 * keyboard-navigable list of fits, and the flow for creating a fit. FitListPanel owns a
 * FitListState that it shares with every FitRow. The listed fits, the selection and the fit being
 * renamed or tag-edited all live there, so menu actions and key shortcuts act on the same state.
 * The same FitAction groups feed both the row menus and the list's key handler. A new fit is made
 * in steps: a ship is chosen from those the active tournament allows, then named, then added,
 * selected and opened.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.utils.focusWhenClicked
import compose.utils.requestInitialFocus
import compose.widgets.IconButton
import compose.widgets.LazyColumnExt
import compose.widgets.moveSelectionWithKeys
import eve.data.ShipType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.widgets.IconMenuButton
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.Selector
import ixlavik.ui.widgets.emptyIcon
import ixlavik.utils.NoMatches
import ixlavik.utils.filterResults
import ixlavik.utils.shipTypeTraitsTooltip
import ixlavik.utils.withAllTextSelected

/**
 * An action on a fit: an item of its actions menu and, with a key shortcut, a key of the list.
 */
private class FitAction(
    val text: String,
    val icon: @Composable () -> Unit,
    val keyShortcut: KeyShortcut?,
    val run: (FitHandle) -> Unit
)

/**
 * The ship type is looked up on every call, so sorting does one lookup per comparison.
 */
private fun shipName(handle: FitHandle) = IxlavikContext.eveData.shipType(handle.shipTypeId).name

/**
 * Fits sort by ship name, then by fit name ignoring case; e.g. two fits of the same ship named "b"
 * and "A" come out "A", "b".
 */
private val fitOrder = compareBy<FitHandle>({ shipName(it) }, { it.name.lowercase() })

/**
 * Whether a new fit may be of the ship: any ship without tournament rules.
 */
private fun isShipLegal(rules: TournamentRules?, shipType: ShipType) = when (val compositionRules = rules?.compositionRules) {
    // With no active tournament every ship is allowed. This when has no else branch, so it
    // compiles only while these two kinds cover the sealed CompositionRules; a new kind of rules
    // needs a branch here.
    null -> true
    is PointsCompositionRules -> shipType in compositionRules.legalShips
    is DraftCompositionRules -> shipType in compositionRules.allLegalShipTypes
}

/**
 * The main window's fit list: a search by fit or ship name with its pinned searches, the fits
 * (sorted by ship, then name) with their actions menus, and the creation of new fits.
 */
@Composable
fun FitListPanel(modifier: Modifier = Modifier) {
    val fits = IxlavikContext.fits
    val settings = IxlavikContext.settings
    val fitOpener = LocalFitOpener.current
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val snackbarHost = LocalSnackbarHost.current
    // Remembered once, so the copier keeps the clipboard, snackbar host and scope it was first
    // given for as long as the panel stays composed.
    val fitCopier = remember { FitCopier(clipboardManager, snackbarHost, coroutineScope) }
    // Starts with no fits; the LaunchedEffect below fills it after the first composition.
    // isQueryEmpty starts true so the empty message reads "No fits".
    val state = remember { FitListState(emptyList(), LazyListState(), isQueryEmpty = true) }
    var query by remember { mutableStateOf("") }
    // isChoosingShip and newFitShipType are the two steps of creating a fit. Each step clears the
    // other's flag, so only one of them is shown at a time.
    var isChoosingShip by remember { mutableStateOf(false) }
    var newFitShipType by remember { mutableStateOf<ShipType?>(null) }
    var isImportingFromXml by remember { mutableStateOf(false) }

    // Lists the fits the query finds, keeping the given fit selected if it is among them
    fun showFits(selected: FitHandle?) {
        // A null result from queryFits falls back to all fits, and every listing is re-sorted by
        // fitOrder.
        state.fitHandles = (IxlavikContext.queryFits(query) ?: fits.handles).sortedWith(fitOrder)
        state.isQueryEmpty = query.isBlank()
        // If the fit is not among the new results, indexOf gives -1, and that is what is passed to
        // the selection model.
        selected?.let { state.selectionModel.selectIndex(state.fitHandles.indexOf(it)) }
    }
    // Reruns when the query changes or when the set of fits changes. It reselects the previously
    // selected fit by its handle, so the selection follows the fit to its new sorted position.
    LaunchedEffect(query, fits.handlesKey) { showFits(state.selectionModel.selectedItem()) }

    // Marks the cmd variants of the shortcuts below: cmd+Enter opens in a new window and cmd+D
    // duplicates.
    val cmd = KeyboardModifierMatcher().cmd()
    // Groups of actions: each row's menu puts a separator between groups. The key handler searches
    // the flattened list in order, so if two actions match the same key, the earlier one runs.
    val fitActions = listOf(
        listOf(
            FitAction("Open", emptyIcon, KeyShortcut.anyEnter(), fitOpener::openFitPreferCurrentWindow),
            FitAction("Open in New Window", { Icons.OpenInNew() }, KeyShortcut.anyEnter(cmd), fitOpener::openFitInSecondaryWindow),
        ),
        listOf(
            FitAction("Copy", { Icons.Copy() }, KeyShortcut.copyToClipboard) { fitCopier.copy(it) },
            FitAction("Copy with Options…", { Icons.CopyWithOptions() }, null) { fitCopier.copyWithOptions(it) },
        ),
        listOf(
            FitAction("Rename", { Icons.Edit() }, KeyShortcut(Key.F2)) { state.fitHandleBeingRenamed = it },
            FitAction("Edit Tags", { Icons.Hashtag() }, null) { state.fitHandleForTagEditing = it },
            FitAction("Duplicate", { Icons.Duplicate() }, KeyShortcut(Key.D, cmd)) { handle ->
                coroutineScope.launch { showFits(fits.duplicate(handle, "${handle.name} copy")) }
            },
            FitAction("Delete", { Icons.Delete() }, KeyShortcut(Key.Delete)) { handle ->
                dialogs.showConfirmDialog("Delete \"${handle.name}\"?", "Delete") {
                    // Runs only after the user confirms. Unlike Duplicate, nothing here calls
                    // showFits; the list changes only when the effect keyed on fits.handlesKey
                    // reruns.
                    coroutineScope.launch { fits.delete(listOf(handle)) }
                }
            },
        ),
    )

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Setting the query reruns the listing effect above.
            SearchField(
                Modifier.weight(1f),
                searchText = query,
                placeholderText = "Search fits by name or ship",
                onSearched = { query = it }
            )
            // The pin button appears only for a non-blank query, and it toggles the exact query
            // text in the pinned searches.
            if (query.isNotBlank()) {
                val isPinned = query in settings.pinnedFitSearches
                IconButton(onClick = {
                    settings.pinnedFitSearches = if (isPinned) settings.pinnedFitSearches - query else settings.pinnedFitSearches + query
                }) {
                    // Full alpha marks a query that is already pinned; disabled alpha marks one
                    // that is not.
                    Icons.PushPin(Modifier.padding(IxlavikTheme.spacing.xxsmall).alpha(if (isPinned) 1f else ContentAlpha.disabled))
                }
            }
        }
        if (settings.pinnedFitSearches.isNotEmpty()) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = IxlavikTheme.spacing.small),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)
            ) {
                // Clicking a pinned search makes it the query. The pinned search equal to the
                // current query gets the selected background.
                for (search in settings.pinnedFitSearches) {
                    Text(
                        search,
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (search == query) IxlavikTheme.colors.tabbedBoxSelectedBackground() else IxlavikTheme.colors.interactiveBackground())
                            .clickable { query = search }
                            .padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxxsmall),
                        style = IxlavikTheme.textStyles.caption
                    )
                }
            }
        }
        if (isChoosingShip) {
            // The suggestions are remembered per rules object. activeRules gives back the same
            // object while the active tournament stays the same, so the filtered list is rebuilt
            // only when that tournament changes.
            val tournamentRules = IxlavikContext.tournaments.activeRules
            Selector(
                onValueSelected = {
                    isChoosingShip = false
                    newFitShipType = it
                },
                onEditingCancelled = { isChoosingShip = false },
                autoSuggest = remember(tournamentRules) {
                    IxlavikContext.autoSuggest.shipTypes.filterResults { isShipLegal(tournamentRules, it) }
                },
                optionContent = { shipType, _ -> Text(shipType.name, Modifier.shipTypeTraitsTooltip(shipType)) },
                labelText = "Ship",
                modifier = Modifier.padding(IxlavikTheme.spacing.small)
            )
        }
        // The second step of creating a fit; the field starts with the ship's name. In one
        // coroutine the fit is added first, then listed and selected, then opened, so both later
        // steps get the new handle.
        newFitShipType?.let { shipType ->
            InlineTextField(
                shipType.name,
                "Name of the new ${shipType.name} fit",
                onCommit = { name ->
                    newFitShipType = null
                    coroutineScope.launch {
                        val handle = fits.add(shipType, name)
                        showFits(handle)
                        fitOpener.openFitPreferCurrentWindow(handle)
                    }
                },
                onCancel = { newFitShipType = null },
                modifier = Modifier.padding(IxlavikTheme.spacing.small)
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty message is drawn in the same Box as the list. It reads "No fits" only when
            // the query is blank.
            if (state.fitHandles.isEmpty())
                NoMatches(if (state.isQueryEmpty) "No fits" else "No matches", Modifier.fillMaxWidth())
            // While a rename or tag edit is open, the list's shortcuts are ignored, so keys such
            // as Delete or F2 typed into the field cannot act on the selected fit.
            val isEditing = (state.fitHandleBeingRenamed ?: state.fitHandleForTagEditing) != null
            LazyColumnExt(
                modifier = Modifier
                    .fillMaxSize()
                    .focusWhenClicked()
                    .moveSelectionWithKeys(state.selectionModel)
                    .onKeyEvent { event ->
                        val handle = state.selectionModel.selectedItem()
                        // The event is consumed only on key down, with a fit selected, no edit
                        // open and a matching shortcut. Otherwise false lets other handlers see
                        // it.
                        val action = fitActions.flatten().firstOrNull { it.keyShortcut?.matches(event) == true }
                        if (event.type != KeyEventType.KeyDown || isEditing || handle == null || action == null) false
                        else true.also { action.run(handle) }
                    },
                selectionModel = state.selectionModel,
                state = state.lazyListState
            ) {
                // Keyed by fit id, so rows keep their state across re-sorting and filtering.
                items(state.fitHandles, key = { it.fitId }) { handle ->
                    FitRow(handle, state, fitActions, coroutineScope)
                }
            }
            // Scrolls only when the newly selected row is not fully inside the viewport. A row
            // partly above the top (negative offset) or past the end counts as not visible, and
            // scrollToItem then brings it to the start.
            val selectedIndex = state.selectionModel.selectedIndex
            LaunchedEffect(selectedIndex) {
                val layoutInfo = state.lazyListState.layoutInfo
                val isFullyVisible = layoutInfo.visibleItemsInfo.any {
                    it.index == selectedIndex && it.offset >= 0 && it.offset + it.size <= layoutInfo.viewportEndOffset
                }
                if (selectedIndex != null && !isFullyVisible) state.lazyListState.scrollToItem(selectedIndex)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clears any pending name field, so the flow always restarts at choosing the ship.
            IxlavikTheme.RaisedButtonWithText("New Fit", Modifier.weight(1f)) {
                newFitShipType = null
                isChoosingShip = true
            }
            IconMenuButton(contentDescription = "Fit list actions") { closeMenu ->
                with(ActionsMenuScope(closeMenu)) {
                    menuItem("Import from XML…", icon = { Icons.ImportFromFile() }) { isImportingFromXml = true }
                }
            }
        }
    }
    // Composed after the Column, so whatever the copier shows is not part of the list's layout.
    fitCopier.content()
    // Composed only while an import is requested; its callback clears the flag to close it.
    if (isImportingFromXml) ImportFitsFromXml(coroutineScope) { isImportingFromXml = false }
}

/**
 * A fit's name (or its inline rename field), ship and tags (or their inline editor), and its
 * actions menu; a double click opens the fit. Edits are stored in [coroutineScope].
 */
@Composable
private fun FitRow(
    handle: FitHandle,
    state: FitListState,
    fitActions: List<List<FitAction>>,
    coroutineScope: CoroutineScope
) {
    val fits = IxlavikContext.fits
    val fitOpener = LocalFitOpener.current
    val shipType = IxlavikContext.eveData.shipType(handle.shipTypeId)
    // A handle with no stored fit shows no tags.
    val tags = handle.storedFit?.tags.orEmpty()
    // The pointerInput is keyed on the handle, so the double-tap detector restarts when this row
    // is reused for another fit.
    Row(
        Modifier
            .fillMaxWidth()
            .pointerInput(handle) { detectTapGestures(onDoubleTap = { fitOpener.openFitPreferCurrentWindow(handle) }) }
            .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin, top = IxlavikTheme.spacing.xxsmall, bottom = IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            if (state.fitHandleBeingRenamed == handle) {
                // Committing always closes the field, but a blank name leaves the fit's name
                // unchanged.
                InlineTextField(
                    handle.name,
                    "Fit name",
                    onCommit = { name ->
                        state.fitHandleBeingRenamed = null
                        if (name.isNotBlank()) coroutineScope.launch { fits.rename(handle, name) }
                    },
                    onCancel = { state.fitHandleBeingRenamed = null }
                )
            } else {
                Text(handle.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The ship name and the tags share one line, two spaces apart, with each tag prefixed
            // by "#"; e.g. a Rifter tagged pvp and solo shows "Rifter  #pvp  #solo".
            Text(
                (listOf(shipType.name) + tags.map { "#$it" }).joinToString("  "),
                Modifier.shipTypeTraitsTooltip(shipType),
                color = IxlavikTheme.colors.menuItemSecondary(),
                style = IxlavikTheme.textStyles.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (state.fitHandleForTagEditing == handle) {
                // Tags are edited as one comma-separated string. On commit it is split on commas,
                // trimmed, and empty parts are dropped, so "a, ,b," becomes [a, b]. The result is
                // stored even when it is empty.
                InlineTextField(
                    tags.joinToString(", "),
                    "Tags, separated by commas",
                    onCommit = { text ->
                        state.fitHandleForTagEditing = null
                        coroutineScope.launch { fits.setTags(handle, text.split(',').map { it.trim() }.filter { it.isNotEmpty() }) }
                    },
                    onCancel = { state.fitHandleForTagEditing = null }
                )
            }
        }
        IconMenuButton(contentDescription = "Fit actions") { closeMenu ->
            with(ActionsMenuScope(closeMenu)) {
                // The same groups as the key shortcuts, with a separator between groups. Each item
                // runs on this row's fit, not on the selected one.
                fitActions.forEachIndexed { groupIndex, group ->
                    if (groupIndex > 0) separator()
                    for (action in group) {
                        menuItem(action.text, icon = action.icon, keyShortcut = action.keyShortcut) { action.run(handle) }
                    }
                }
            }
        }
    }
}

/**
 * A text field, focused with its text selected when shown; Enter commits the text, Escape cancels.
 */
@Composable
private fun InlineTextField(
    initialText: String,
    placeholderText: String,
    onCommit: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no key, so initialText is read only when the field enters composition; later
    // changes to it do not reset the text.
    var value by remember { mutableStateOf(TextFieldValue(initialText).withAllTextSelected()) }
    // Both shortcuts are handled on preview, so Enter and Escape reach them before the text
    // field's own key handling.
    IxlavikTheme.OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        modifier = modifier
            .fillMaxWidth()
            .requestInitialFocus()
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) { onCommit(value.text) }
            .onKeyShortcut(KeyShortcut.esc, onPreview = true, action = onCancel),
        placeholder = { Text(placeholderText, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        singleLine = true
    )
}
