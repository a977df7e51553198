// Replacement for the maker's Compose widgets library (compose.widgets): scrollable content with scrollbars.
package compose.widgets

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The content scope of [ContentWithScrollbar]: the content scrolls itself with [scrollState].
 */
interface VerticallyScrollableBoxScope : BoxScope {
    val scrollState: ScrollState
}

private class VerticallyScrollableBoxScopeImpl(
    boxScope: BoxScope,
    override val scrollState: ScrollState,
) : VerticallyScrollableBoxScope, BoxScope by boxScope

/**
 * A box with a vertical scrollbar on its end edge, for content that scrolls with the scope's
 * `scrollState` (e.g. with `Modifier.verticalScroll(scrollState)`).
 */
@Composable
fun ContentWithScrollbar(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable VerticallyScrollableBoxScope.() -> Unit,
) {
    Box(modifier) {
        VerticallyScrollableBoxScopeImpl(this, scrollState).content()
        Box(Modifier.matchParentSize()) {
            VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Shadows on the top and/or bottom edge of the box, shown while there is more content to scroll to
 * beyond that edge.
 */
@Composable
fun BoxScope.ScrollShadow(scrollState: ScrollState, top: Boolean = false, bottom: Boolean = false) {
    val shadow = Color.Black.copy(alpha = 0.2f)
    if (top && scrollState.value > 0)
        Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(6.dp).background(Brush.verticalGradient(listOf(shadow, Color.Transparent))))
    if (bottom && scrollState.value < scrollState.maxValue)
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(6.dp).background(Brush.verticalGradient(listOf(Color.Transparent, shadow))))
}

/**
 * A lazy column with a vertical scrollbar. With a selection model, pressing an item selects its
 * index (counted over all items) and the selected item is highlighted.
 */
@Composable
fun LazyColumnExt(
    modifier: Modifier = Modifier,
    selectionModel: SingleItemSelectionModel? = null,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    Box(modifier) {
        LazyColumn(Modifier.fillMaxWidth(), state) {
            if (selectionModel == null) content() else SelectableItemsScope(this, selectionModel).content()
        }
        Box(Modifier.matchParentSize()) {
            VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Adds the items to [scope], each wrapped to be selectable by its index.
 */
private class SelectableItemsScope(
    private val scope: LazyListScope,
    private val selectionModel: SingleItemSelectionModel,
) : LazyListScope {

    private var itemCount = 0

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        val index = itemCount++
        val selectionModel = selectionModel
        scope.item(key, contentType) {
            Box(Modifier.fillMaxWidth().selectsIndex(selectionModel, index)) { content() }
        }
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit,
    ) {
        val first = itemCount
        itemCount += count
        val selectionModel = selectionModel
        scope.items(count, key, contentType) {
            Box(Modifier.fillMaxWidth().selectsIndex(selectionModel, first + it)) { itemContent(it) }
        }
    }

    @ExperimentalFoundationApi
    override fun stickyHeader(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) =
        scope.stickyHeader(key, contentType, content)
}
