/*
 * Models a saved window as either closed or open with the settings to restore it.
 */
package ixlavik

import androidx.compose.runtime.Stable

sealed interface SimpleSavedWindowState {
    @Stable
    data object Closed: SimpleSavedWindowState
    @Stable
    class Open(val windowSettings: IxlavikSettings.WindowSettings): IxlavikWindowInfo(), SimpleSavedWindowState
}
