/*
 * Shows a market browser window: a searchable tree of market groups on the start side and, on the
 * end side, a panel for the leaf group picked last. MarketTreeWindow composes nothing unless the
 * window manager's saved state for this window is Open. The content keeps the selected group as
 * shared state, which tree callbacks write and the end panel reads. Search filtering runs on a
 * background dispatcher, and its result controls which tree items show and whether they are
 * highlighted.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowPosition

import compose.utils.requestInitialFocus

import eve.data.EveItemType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.IxlavikWindow
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
fun MarketTreeWindow() {
  val windowManager = LocalIxlavikWindowManager.current
  // Any saved state other than Open returns here, so no window is composed.
  val persisted = windowManager.marketTreeWindowState as? SimpleSavedWindowState.Open ?: return

  // Size and position come from the saved settings, falling back to the platform default position
  // and the theme's default size.
  IxlavikWindow(
    onCloseRequest = { windowManager.closeMarketTreeWindow() },
    state = rememberWindowStateAndUpdateSettings(persisted.windowSettings, defaultPosition = { WindowPosition.PlatformDefault }, defaultSize = { IxlavikTheme.sizes.marketTreeWindowDefaultSize }),
    title = "Market",
  ) {
    MarketTreeWindowContent(Modifier.fillMaxSize())
    // Keyed on persisted and window, so marketTreeWindowSync is cancelled and started again when
    // either one changes.
    LaunchedEffect(persisted, window) {
      marketTreeWindowSync(persisted, this@IxlavikWindow)
    }
  }
}

@Composable
private fun MarketTreeWindowContent(modifier: Modifier) {
  // The remembered host survives recomposition and is shared two ways: through LocalSnackbarHost
  // for descendants and passed directly to the scaffold.
  val snackbarHost = remember { SnackbarHostState() }
  CompositionLocalProvider(LocalSnackbarHost provides snackbarHost) {
    // The market group whose items are displayed; updated when a leaf group is selected.
    var group by remember { mutableStateOf<MarketTreeGroupItem?>(null) }

    // The end panel receives null until a leaf group has been selected.
    ThreePanelScaffold(modifier, snackbarHost = snackbarHost,
      start = { MarketTreeWithSearchField(onLeafMarketGroupSelected = { group = it }, modifier = Modifier.fillMaxSize()) },
      end = { marketTreeRightPanel(group) },
    )
  }
}

@Composable
private fun MarketTreeWithSearchField(onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit, modifier: Modifier) {
  Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    var searchText by remember { mutableStateOf("") }
    SearchField(Modifier.requestInitialFocus().fillMaxWidth().padding(top = IxlavikTheme.spacing.verticalEdgeMargin, bottom = IxlavikTheme.spacing.small).padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
      searchText = searchText, onSearched = { searchText = it }, placeholderText = "Item name")

    val autoSuggest = IxlavikContext.autoSuggest
    val allMarketItems = autoSuggest.allMarketItems
    // Items matching the search text; null when there is no filter
    val filteredItems by produceState<Set<EveItemType>?>(null, searchText) {
      value = withContext(Dispatchers.Default) { marketItemsFilter(allMarketItems, searchText) }
    }

    // A null filter includes every item. A set includes only its members, and an empty set hides
    // all items while still turning highlighting on.
    MarketTree(onLeafMarketGroupSelected, includeItem = { filteredItems?.contains(it) ?: true }, highlighted = filteredItems != null, modifier = Modifier.weight(1f))
  }
}
