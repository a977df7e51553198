/*
 * Builds modal dialogs on one shared frame and lets any composable below the provider open error,
 * info or confirmation dialogs through a composition local. InnerDialog puts content in a Dialog
 * with an elevated Surface, passes title, body, button texts and callbacks to InnerDialogContent,
 * and invokes the composable that it returns. ConfirmationDialog, ErrorDialog, InfoDialog and
 * ActionInProgressDialog are presets of InnerDialog. ProvideStandardDialogs keeps one nullable
 * state per dialog kind and hands out a StandardDialogs object whose calls set that state. Each
 * dialog is composed while its state is non-null, and dismissing it sets the state back to null.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ixlavik.ui.IxlavikTheme

/**
 * Reading this outside ProvideStandardDialogs throws an IllegalStateException from error().
 */
val LocalStandardDialogs = compositionLocalOf<StandardDialogs> {
	error("No StandardDialogs provided")
}

/**
 * Clicking outside never dismisses the dialog, while the Dialog's own dismiss requests, such as
 * back or Escape, go to onDismiss.
 */
@Composable
fun InnerDialog(
	title: String? = null,
	confirmText: String? = null,
	dismissText: String? = "Cancel",
	onConfirm: (() -> Unit)? = null,
	onDismiss: () -> Unit,
	confirmEnabled: Boolean = true,
	modifier: Modifier = Modifier,
	initiallyFocusedButton: DialogInitiallyFocusedButton =
		DialogInitiallyFocusedButton.None,
	extraButtons: (@Composable RowScope.() -> Unit)? = null,
	content: @Composable () -> Unit
) = Dialog(
		onDismiss,
		DialogProperties(
			dismissOnClickOutside = false,
			scrimColor = IxlavikTheme.colors.innerDialogScrim
		)
	) {
	// IntrinsicSize.Max sizes the surface to the width its widest child wants, and the caller's
	// modifier is applied after that width.
	Surface(
		modifier = Modifier.width(IntrinsicSize.Max).then(modifier),
		elevation = 6.dp
	) {
		// InnerDialogContent returns a composable lambda, and the trailing () invokes it within
		// this Surface.
		InnerDialogContent(
			title,
			content,
			dismissText,
			onDismiss,
			initiallyFocusedButton,
			extraButtons,
			confirmText,
			onConfirm,
			confirmEnabled
		)()
	}
}

@Composable
fun ConfirmationDialog(
	text: String,
	confirmText: String,
	dismissText: String = "Cancel",
	onConfirm: () -> Unit,
	onDismiss: () -> Unit
) {
	InnerDialog(
		confirmText = confirmText,
		dismissText = dismissText,
		onConfirm = onConfirm,
		onDismiss = onDismiss,
		initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm
	) {
		SelectionContainer { ConfirmationDialogText(text) }
	}
}

@Composable
fun ErrorDialog(
	text: String,
	onDismiss: () -> Unit,
	focusConfirmButton: Boolean = true
) {
	// focusConfirmButton false maps to None, so no button is asked to take focus when the dialog
	// opens.
	InnerDialog(
		confirmText = "Close",
		dismissText = null,
		onConfirm = {},
		onDismiss = onDismiss,
		initiallyFocusedButton =
			if (focusConfirmButton) DialogInitiallyFocusedButton.Confirm
			else DialogInitiallyFocusedButton.None
	) { SelectionContainer { ErrorDialogText(text) } }
}

@Composable
fun InfoDialog(
	text: String,
	onDismiss: () -> Unit,
	focusConfirmButton: Boolean = true
) {
	InnerDialog(
		confirmText = "Close",
		dismissText = null,
		onConfirm = {},
		onDismiss = onDismiss,
		initiallyFocusedButton =
			if (focusConfirmButton) DialogInitiallyFocusedButton.Confirm
			else DialogInitiallyFocusedButton.None
	) { SelectionContainer { InfoDialogText(text) } }
}

@Composable
fun ActionInProgressDialog(
	text: String,
	stopActionText: String = "Cancel",
	onStopAction: () -> Unit
) {
	// Confirm and dismiss both call onStopAction, so the stop button and a back or Escape
	// dismissal have the same effect.
	InnerDialog(
		confirmText = stopActionText,
		dismissText = null,
		onConfirm = onStopAction,
		onDismiss = onStopAction,
		initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm
	) { Text(text, modifier = Modifier.widthIn(min = 200.dp, max = 400.dp)) }
}

@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
	// The currently requested error/info dialog
	class DialogState(val message: String, val focusConfirmButton: Boolean)

	// The currently requested confirmation dialog
	class ConfirmDialogState(val message: String, val confirmText: String, val onConfirm: () -> Unit)

	// Each kind has its own slot, so an error, an info and a confirmation dialog can be shown at
	// the same time. A second call of the same kind replaces the first message rather than
	// queueing it.
	var errorDialogState by remember { mutableStateOf<DialogState?>(null) }
	var infoDialogState by remember { mutableStateOf<DialogState?>(null) }
	var confirmDialogState by remember { mutableStateOf<ConfirmDialogState?>(null) }
	// remember keeps one StandardDialogs instance for the provider's lifetime. Its methods write
	// through the remembered MutableState objects, which also persist, so calls made after later
	// recompositions still update the dialogs.
	val standardDialogs =
		remember {
			object : StandardDialogs {
				override fun showErrorDialog(
					message: String,
					focusConfirmButton: Boolean
				) {
					errorDialogState = DialogState(message, focusConfirmButton)
				}

				override fun showInfoDialog(
					message: String,
					focusConfirmButton: Boolean
				) {
					infoDialogState = DialogState(message, focusConfirmButton)
				}

				override fun showConfirmDialog(
					message: String,
					proceedButtonText: String,
					onProceed: () -> Unit
				) {
					confirmDialogState = ConfirmDialogState(message, proceedButtonText, onProceed)
				}
			}
		}
	CompositionLocalProvider(LocalStandardDialogs provides standardDialogs) { content() }
	// The dialogs are composed after the content, in the order error, info, confirmation.
	errorDialogState?.let {
		ErrorDialog(it.message, { errorDialogState = null }, it.focusConfirmButton)
	}
	infoDialogState?.let {
		InfoDialog(it.message, { infoDialogState = null }, it.focusConfirmButton)
	}
	confirmDialogState?.let {
		// Only onDismiss clears confirmDialogState. The stored onConfirm is passed through
		// unchanged and does not reset the state itself.
		ConfirmationDialog(
			it.message,
			it.confirmText,
			onConfirm = it.onConfirm,
			onDismiss = { confirmDialogState = null }
		)
	}
}

interface StandardDialogs {
	fun showErrorDialog(message: String, focusConfirmButton: Boolean = true)

	fun showInfoDialog(message: String, focusConfirmButton: Boolean = true)

	fun showConfirmDialog(message: String, proceedButtonText: String, onProceed: () -> Unit)
}

/**
 * Which of a dialog's buttons gets the focus when it opens.
 */
enum class DialogInitiallyFocusedButton {
	None,
	Confirm,
	Dismiss,
}

@Composable
fun ConfirmationDialogText(text: String) = DialogText(text)

@Composable
fun ErrorDialogText(text: String) = DialogText(text, IxlavikTheme.colors.base().error)

@Composable
fun InfoDialogText(text: String) = DialogText(text)

/**
 * Color.Unspecified leaves Text to take its colour from the current style and content colour. Each
 * text is held between 200 and 500 dp wide.
 */
@Composable
private fun DialogText(text: String, color: Color = Color.Unspecified) =
	Text(text, modifier = Modifier.widthIn(min = 200.dp, max = 500.dp), color = color)

/**
 * Focuses the button in keyboard input mode, so that its focus is shown and Enter presses it.
 */
internal fun requestFocusOnConfirm(focusRequester: FocusRequester, inputModeManager: InputModeManager) {
	inputModeManager.requestInputMode(InputMode.Keyboard)
	focusRequester.requestFocus()
}

/**
 * This takes the same steps as the confirm case: switch to keyboard mode, then request focus.
 */
internal fun requestFocusOnDismiss(focusRequester: FocusRequester, inputModeManager: InputModeManager) =
	requestFocusOnConfirm(focusRequester, inputModeManager)
