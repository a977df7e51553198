/*
 * Lays out a dialog body as a padded column: an optional one-line bold title, the caller's
 * content, then a right-aligned row of buttons. The class holds every input and draws them when
 * invoked as a composable. The row places dismiss first, then any extra buttons, then confirm.
 * Pressing confirm runs onConfirm and then onDismiss. initiallyFocusedButton picks which of
 * dismiss or confirm gets focus once, but only if that button is shown.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.FlatButtonWithText

import ixlavik.ui.IxlavikTheme

internal class InnerDialogContent(
    private val title: String?,
    private val content: @Composable () -> Unit,
    private val dismissText: String?,
    private val onDismiss: () -> Unit,
    private val initiallyFocusedButton: DialogInitiallyFocusedButton,
    private val extraButtons: (@Composable RowScope.() -> Unit)?,
    private val confirmText: String?,
    private val onConfirm: (() -> Unit)?,
    private val confirmEnabled: Boolean
) {

    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(
                start = IxlavikTheme.spacing.horizontalEdgeMargin,
                top = IxlavikTheme.spacing.xlarge,
                end = IxlavikTheme.spacing.horizontalEdgeMargin,
                bottom = IxlavikTheme.spacing.small
            ),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger),
            horizontalAlignment = Alignment.Start
        ) {
            // A null title leaves out the title row entirely. A long title is cut to one line and
            // ends in an ellipsis.
            title?.let {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }

            content()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = IxlavikTheme.spacing.xxsmall),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                // Read here during composition because a CompositionLocal cannot be read inside
                // the LaunchedEffect coroutines below.
                val inputModeManager = LocalInputModeManager.current

                if (dismissText != null) {
                    // remember keeps the same FocusRequester across recompositions, so the
                    // requester passed to the focus call is the one attached to the button.
                    val dismissFocusRequester = remember { FocusRequester() }

                    FlatButtonWithText(
                        text = dismissText,
                        modifier = Modifier.focusRequester(dismissFocusRequester),
                        onClick = onDismiss
                    )

                    if (initiallyFocusedButton == DialogInitiallyFocusedButton.Dismiss) {
                        // The Unit key runs this effect once while the button stays in
                        // composition, and recomposition does not run it again.
                        LaunchedEffect(Unit) {
                            requestFocusOnDismiss(dismissFocusRequester, inputModeManager)
                        }
                    }
                }

                // Runs with the row as its receiver, so extra buttons sit between dismiss and
                // confirm and use the same spacing.
                extraButtons?.invoke(this)

                if (confirmText != null) {
                    // Throws IllegalArgumentException when a confirm label is given without a
                    // callback. With a null confirmText, onConfirm is never used.
                    requireNotNull(onConfirm) { "onConfirm callback cannot be null with non-null confirmText" }
                    val confirmFocusRequester = remember { FocusRequester() }

                    FlatButtonWithText(
                        text = confirmText,
                        modifier = Modifier.focusRequester(confirmFocusRequester),
                        enabled = confirmEnabled,
                        // Confirming also closes the dialog
                        onClick = remember(onConfirm, onDismiss) {
                            {
                                // Confirm runs before dismiss. If onConfirm throws, onDismiss is
                                // not reached.
                                onConfirm()
                                onDismiss()
                            }
                        }
                    )

                    // If confirmText is null, this request never happens, so no button gets
                    // initial focus.
                    if (initiallyFocusedButton == DialogInitiallyFocusedButton.Confirm) {
                        LaunchedEffect(Unit) {
                            requestFocusOnConfirm(confirmFocusRequester, inputModeManager)
                        }
                    }
                }
            }
        }
    }

}
