// Replacement for the maker's Compose widgets library (compose.widgets): buttons, fields, tabs and menus.
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material.DropdownMenuItem as MaterialDropdownMenuItem

@Composable
fun FlatButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(onClick, modifier, enabled) { Text(text) }

@Composable
fun RaisedButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, modifier, enabled) { Text(text) }

/**
 * A button of just its content (e.g. an icon), without the minimum size of Material's icon button.
 */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) =
    Box(modifier.clip(RoundedCornerShape(4.dp)).clickable(enabled, onClick = onClick), Alignment.Center) { content() }

@Composable
fun DropdownMenuItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = MaterialDropdownMenuItem(onClick, modifier, enabled, content = content)

/**
 * A compact read-only field, one line of text high, showing [value] that, when clicked, offers [values]
 * in a menu; choosing one calls [onValueChange] with its index and the value.
 */
@Composable
fun <T> DropdownField(
    values: List<T>,
    value: T,
    onValueChange: (index: Int, value: T) -> Unit,
    modifier: Modifier = Modifier,
    valueAsString: (T) -> String = { it.toString() },
) {
    var expanded by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(4.dp)
    Box(modifier.width(IntrinsicSize.Max)) {
        Row(
            Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.3f), shape).clip(shape)
                .clickable { expanded = true }.padding(start = 8.dp, top = 1.dp, bottom = 1.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(valueAsString(value), Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.ArrowDropDown, null)
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            values.forEachIndexed { index, item ->
                DropdownMenuItem(onClick = { expanded = false; onValueChange(index, item) }) {
                    Text(valueAsString(item))
                }
            }
        }
    }
}

class TabbedBoxScope internal constructor() {
    internal val pages = mutableListOf<Pair<@Composable () -> Unit, @Composable () -> Unit>>()

    fun page(tab: @Composable () -> Unit, content: @Composable () -> Unit) {
        pages += tab to content
    }
}

/**
 * A row of tabs over the content of the selected page; pressing a tab reports its index to
 * [onSelectedIndexChange]. The selected tab and the content have [tabBackground] (the tab in
 * [backgroundShape]).
 */
@Composable
fun TabbedBox(
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backgroundShape: Shape = RectangleShape,
    tabBackground: Color = MaterialTheme.colors.surface,
    content: TabbedBoxScope.() -> Unit,
) {
    val pages = TabbedBoxScope().apply(content).pages
    Column(modifier) {
        Row {
            pages.forEachIndexed { index, (tab, _) ->
                Box(
                    Modifier
                        .background(if (index == selectedIndex) tabBackground else Color.Transparent, backgroundShape)
                        .clip(backgroundShape)
                        .clickable { onSelectedIndexChange(index) }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    tab()
                }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f).background(tabBackground)) {
            pages.getOrNull(selectedIndex)?.second?.invoke()
        }
    }
}

/**
 * Supplies the text field that a value-editing widget shows.
 */
interface TextFieldProvider {
    @Composable
    fun textField(text: String, onTextChange: (String) -> Unit, isError: Boolean)
}

/**
 * The current view configuration with a small touch slop, so that dragging (e.g. to reorder items)
 * starts right after the pointer moves.
 */
@Composable
fun ViewConfigurationForDragToReorder(): ViewConfiguration {
    val viewConfiguration = LocalViewConfiguration.current
    return remember(viewConfiguration) {
        object : ViewConfiguration by viewConfiguration {
            override val touchSlop: Float
                get() = 2f
        }
    }
}

/**
 * Shows [suffix] (of the text) after the text of a text field, without it being part of the text.
 */
@Composable
fun rememberAppendSuffixTransformation(suffix: (AnnotatedString) -> String) = remember(suffix) {
    VisualTransformation { text ->
        TransformedText(
            text + AnnotatedString(suffix(text)),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) = offset
                override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
            }
        )
    }
}
