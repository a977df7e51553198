package ixlavik.ui.market

import androidx.compose.ui.window.FrameWindowScope

import ixlavik.SimpleSavedWindowState

/**
 * Effect in `MarketTreeWindow` that stores the window of [windowScope]
 * in the open saved window state.
 */
private class MarketTreeWindowUpdater(
    private val state: SimpleSavedWindowState,
    private val windowScope: FrameWindowScope,
) {
    /**
     * The cast throws unless the state is Open, so call this only while the window is shown.
     */
    fun updateWindow() {
        (state as SimpleSavedWindowState.Open).window = windowScope.window
    }
}

/**
 * Stores the window of [windowScope] in the open saved window state [state].
 */
internal fun marketTreeWindowSync(state: SimpleSavedWindowState, windowScope: FrameWindowScope) =
    MarketTreeWindowUpdater(state, windowScope).updateWindow()
