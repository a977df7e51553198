package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import compose.widgets.GridScope

/**
 * Row content for adding a source; each new source is appended to the end of mutableSources.
 */
class GraphSourceAddRowContent(
  private val scope: GridScope,
  private val nextColor: Color,
  private val infoColumnWidths: List<Dp?>,
  private val mutableSources: MutableList<GraphSource>,
) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    AddGraphSourceRow(
      scope = scope,
      nextColor = nextColor,
      infoColumnCount = infoColumnWidths.size,
      onAddSource = remember(mutableSources) {
        { newSource: GraphSource ->
          mutableSources.add(newSource)
          // Makes the lambda return Unit, since MutableList.add returns a Boolean.
          Unit
        }
      },
    )
  }
}
