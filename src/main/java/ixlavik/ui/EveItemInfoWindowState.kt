package ixlavik.ui

import androidx.compose.runtime.Stable
import androidx.compose.ui.awt.ComposeWindow
import eve.data.EveItemType
import ixlavik.IxlavikWindowInfo
import ixlavik.fitting.EveItem

/**
 * An item info window: of an item of a fit, or (without [item]) of an item type, e.g. from the
 * market.
 */
@Stable
class EveItemInfoWindowState(val itemType: EveItemType, val item: EveItem<*>?) : IxlavikWindowInfo()

/**
 * Records the window showing [state], so that showing the same item again brings it to front.
 */
internal fun itemInfoWindowEffect(state: EveItemInfoWindowState, window: ComposeWindow) {
    state.window = window
}
