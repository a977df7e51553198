package ixlavik

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import eve.data.EveItemType
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon

// Row content for an item in the mini market tree: its icon followed by its name
val miniMarketTreeItem: @Composable (RowScope.(EveItemType) -> Unit) = { item ->
    DefaultSuggestedEveItemTypeIcon(item)
    androidx.compose.material.Text(item.name)
}
