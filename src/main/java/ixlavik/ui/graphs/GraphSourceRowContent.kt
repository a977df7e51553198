package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import compose.widgets.GridScope
import compose.widgets.SingleItemSelectionModel

/**
 * Row content for one existing source; edits write back into mutableSources at index.
 */
class GraphSourceRowContent(
  private val scope: GridScope,
  private val source: GraphSource,
  private val infoColumnWidths: List<Dp?>,
  private val infoCells: @Composable GridScope.(GraphSource, Int) -> Unit,
  private val selectionModel: SingleItemSelectionModel,
  private val mutableSources: MutableList<GraphSource>,
  private val index: Int,
) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    // Read into locals so the remembered lambda is keyed on, and captures, the current list and
    // index. If either changes, a new lambda writes to the new slot.
    val sources = mutableSources
    val index = index
    // Replaces the source at this row's index
    val onSourceChanged = remember(sources, index) {
      { newSource: GraphSource ->
        sources[index] = newSource
      }
    }

    GraphSourceRow(
      scope = scope,
      source = source,
      infoColumnCount = infoColumnWidths.size,
      infoCells = infoCells,
      selectionModel = selectionModel,
      onSourceChanged = onSourceChanged,
    )
  }
}
