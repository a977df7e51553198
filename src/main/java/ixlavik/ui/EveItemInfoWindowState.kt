package ixlavik.ui

import androidx.compose.runtime.Stable
import ixlavik.IxlavikWindowInfo
import ixlavik.fitting.EveItem

@Stable
class EveItemInfoWindowState(val item: EveItem<*>) : IxlavikWindowInfo()
