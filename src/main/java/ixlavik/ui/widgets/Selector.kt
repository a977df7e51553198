/*
 * Typing changes the text state, which reruns the suggestion query in a coroutine; each new result
 * list resets the highlight, and the key handler and menu items both read that same list and
 * index. The drop-down is anchored to an overlay the size of the field, so it opens directly below
 * it. Key presses are caught before the text field sees them, so only unhandled keys reach the
 * field as typing.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.PopupProperties
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.utils.AutoSuggest

/**
 * A text field (focused when shown) that suggests values for the text typed in it, with
 * [autoSuggest]; a suggestion picked with a click, or the arrow keys and Enter, goes to
 * [onValueSelected]. Escape cancels the editing; Tab is swallowed and passed to
 * [onSwallowedKeyEvent]. The suggestions are shown under the field, inset by [anchorPadding]; while
 * the field is empty and there are none, [emptyQueryContent] is shown there instead.
 */
@Composable
fun <T> Selector(
    onValueSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: AutoSuggest<T>,
    optionContent: @Composable (T, query: String) -> Unit,
    labelText: String,
    modifier: Modifier = Modifier,
    anchorPadding: PaddingValues = PaddingValues(),
    onSwallowedKeyEvent: (KeyEvent) -> Unit = {},
    emptyQueryContent: (@Composable () -> Unit)? = null,
) {
    var text by remember { mutableStateOf("") }
    // The state is remembered without keys, so a new query cancels the previous one but the old
    // list stays shown until the new result arrives; before the first result it is null, as it
    // also is when autoSuggest returns null.
    val suggestions by produceState<List<T>?>(null, text, autoSuggest) {
        value = autoSuggest(text)
    }
    // Keyed by the list, so each new result puts the highlight back on the first item.
    var highlighted by remember(suggestions) { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    Box(modifier) {
        IxlavikTheme.OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    val items = suggestions.orEmpty()
                    when (event.key) {
                        // With no items, lastIndex is -1, so Down sets the highlight to -1; a
                        // following Up computes (-1 - 1).coerceAtLeast(0) = 0.
                        Key.DirectionDown -> highlighted = (highlighted + 1).coerceAtMost(items.lastIndex)
                        Key.DirectionUp -> highlighted = (highlighted - 1).coerceAtLeast(0)
                        // An index with no item (such as -1) selects nothing, yet the key is still
                        // consumed.
                        Key.Enter, Key.NumPadEnter -> items.getOrNull(highlighted)?.let(onValueSelected)
                        Key.Escape -> onEditingCancelled()
                        Key.Tab -> onSwallowedKeyEvent(event)
                        else -> return@onPreviewKeyEvent false
                    }
                    // Consuming handled keys keeps the arrows from moving the cursor and keeps
                    // Enter, Escape and Tab from reaching the field.
                    true
                },
            label = { Text(labelText) },
            singleLine = true,
        )
        // matchParentSize lets the menu take the field's bounds without changing the Box's size.
        Box(Modifier.matchParentSize().padding(anchorPadding)) {
            // Requires a computed, empty list; a null list (still loading, or no suggestions)
            // hides this content.
            val showEmptyQueryContent = (emptyQueryContent != null) && text.isEmpty() && (suggestions?.isEmpty() == true)
            // The menu closes only when this condition turns false. Because it is not focusable,
            // keyboard focus stays in the text field.
            DropdownMenu(
                expanded = !suggestions.isNullOrEmpty() || showEmptyQueryContent,
                onDismissRequest = {},
                properties = PopupProperties(focusable = false),
            ) {
                if (showEmptyQueryContent)
                    // showEmptyQueryContent is true only when emptyQueryContent is non-null.
                    emptyQueryContent!!()
                suggestions?.forEachIndexed { index, item ->
                    DropdownMenuItem(
                        onClick = { onValueSelected(item) },
                        modifier = Modifier.background(
                            if (index == highlighted) IxlavikTheme.colors.interactiveBackground() else Color.Transparent
                        ),
                    ) {
                        // Each option receives the current text as its query.
                        optionContent(item, text)
                    }
                }
            }
        }
    }
    // The Unit key runs this once, when the selector enters composition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
