/*
 * Models the settings window as either closed or open, where Open also extends IxlavikWindowInfo
 * and carries the pane on show.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.IxlavikWindowInfo

@Stable
sealed interface SettingsWindowState {
    @Stable
    data object Closed : SettingsWindowState

    @Stable
    class Open(
        pane: SettingsPane
    ) : IxlavikWindowInfo(), SettingsWindowState {
        /**
         * This is Compose state, so changing the pane recomposes its readers without creating a
         * new Open.
         */
        var pane: SettingsPane by mutableStateOf(pane)
    }
}
