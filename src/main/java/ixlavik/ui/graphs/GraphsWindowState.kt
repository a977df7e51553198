/*
 * Models the graphs window as either closed or open, with the open state holding
 * Compose-observable pane and fit selections.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ixlavik.FitHandle
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowInfo

@Stable
sealed interface GraphsWindowState {
  @Stable
  data object Closed : GraphsWindowState

  @Stable
  class Open(
    pane: GraphsWindowPane,
    initialDisplayedFit: FitHandle?,
    val windowSettings: IxlavikSettings.WindowSettings,
  ) : GraphsWindowState, IxlavikWindowInfo() {
    /**
     * The constructor parameter only seeds this state, and later assignments recompose its
     * readers.
     */
    var pane: GraphsWindowPane by mutableStateOf(pane)

    var initialDisplayedFit: FitHandle? by mutableStateOf(initialDisplayedFit)
  }
}
