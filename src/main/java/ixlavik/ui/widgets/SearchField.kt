/*
 * Search box that keeps its own text and selection and calls onSearched with the new text whenever
 * the text, not just the selection, changes. A non-null searchText from the caller overwrites the
 * local text whenever the two differ. Escape or the cancel icon clears the text and reports an
 * empty search. A click on an unfocused field selects all its text, and an optional global
 * shortcut focuses the field and selects all of it. The trailing slot shows the cancel icon while
 * there is text; otherwise, when unfocused, it shows the shortcut hint.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.LocalKeyShortcutsManager
import ixlavik.ui.Icons
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.withAllTextSelected

@Composable
fun SearchField(
	modifier: Modifier,
	searchText: String? = null,
	placeholderText: String,
	focusKeyShortcut: KeyShortcut? = null,
	extraTrailingIcon: @Composable (() -> Unit)? = null,
	onSearched: (searchText: String) -> Unit
) {
	// Stores the selection as well as the text, so the selection-all state set below survives
	// recomposition.
	val textFieldValue = remember { mutableStateOf(TextFieldValue()) }
	// Replaces the value only on a real difference, so echoing back the typed text keeps the
	// caret; a differing external text resets the selection to the default.
	if (searchText != null && textFieldValue.value.text != searchText) {
		textFieldValue.value = TextFieldValue(searchText)
	}
	
	val focusRequester = remember { FocusRequester() }
	val interactionSource = remember { MutableInteractionSource() }
	val isFocused by interactionSource.collectIsFocusedAsState()
	// Set on press, cancelled by any move, read on release.
	val selectAllOnRelease = remember { mutableStateOf(false) }
	
	// Does nothing on empty text, so repeated Escape presses do not report empty searches again.
	fun clearSearch() {
		if (textFieldValue.value.text.isNotEmpty()) {
			textFieldValue.value = TextFieldValue()
			onSearched("")
		}
	}
	
	IxlavikTheme.OutlinedTextField(
		value = textFieldValue.value,
		onValueChange = {
			val textChanged = it.text != textFieldValue.value.text
			textFieldValue.value = it
			if (textChanged) {
				// Caret or selection moves update the state above but report no search.
				onSearched(it.text)
			}
		},
		modifier = modifier
			.focusRequester(focusRequester)
			.onKeyShortcut(Key.Escape) { clearSearch() }
			// A click on the unfocused field selects all of its text, unless the pointer moves in between
			.onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
				selectAllOnRelease.value = !isFocused
			}
			.onPointerEvent(PointerEventType.Move) { event ->
				selectAllOnRelease.value = false
			}
			.onPointerEvent(PointerEventType.Release, PointerEventPass.Final) { event ->
				if (selectAllOnRelease.value) {
					// Press runs in the Initial pass, so it sees the focus from before this click;
					// release runs in the Final pass, after the field has handled the click.
					textFieldValue.value = textFieldValue.value.withAllTextSelected()
				}
			},
		placeholder = {
			Text(
				text = placeholderText,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1
			)
		},
		leadingIcon = { Icons.Search() },
		trailingIcon = {
			when {
				// Checked first, so the cancel icon takes the place of the shortcut hint; with
				// empty text and focus, the slot stays empty.
				textFieldValue.value.text.isNotEmpty() -> {
					Icons.Cancel(
						Modifier
							.onClick {
								clearSearch()
								// Returns focus to the field so typing can continue after the
								// click on the icon.
								focusRequester.requestFocus()
							}
							.pointerHoverIcon(PointerIcon.Default)
					)
				}
				!isFocused && focusKeyShortcut != null -> {
					Text(
						text = "$focusKeyShortcut",
						modifier = Modifier.padding(end = IxlavikTheme.spacing.xlarge),
						style = LocalTextStyle.current.copy(fontSize = LocalTextStyle.current.fontSize * 0.8)
					)
				}
			}
		},
		singleLine = true,
		interactionSource = interactionSource,
		colors = IxlavikTheme.colors.textFieldColors(
			focusedBorderColor = Color.Transparent,
		),
	)
	
	// The shortcut also selects all text, so typing replaces the previous query.
	if (focusKeyShortcut != null) {
		val manager = LocalKeyShortcutsManager.current
		manager.register(
			keyShortcut = focusKeyShortcut,
			onKeyShortcut = {
				focusRequester.requestFocus()
				textFieldValue.value = textFieldValue.value.withAllTextSelected()
			}
		)
	}
}
