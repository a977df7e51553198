/*
 * Renders release notes as an object that is itself a composable function: three one-line texts
 * show the version, release date and note, then a link opens the software-updates settings pane
 * and afterwards calls the dismiss callback.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ixlavik.ReleaseInfo
import ixlavik.IxlavikWindowManager
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.widgets.ClickableText

internal class ReleaseNotesContent(
        val releaseInfo: ReleaseInfo,
        private val windowManager: IxlavikWindowManager,
        private val onDismiss: () -> Unit
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            Text("Version ${releaseInfo.versionName}", maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Released on ${releaseInfo.displayReleaseDate}", maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Long notes are cut to one line with an ellipsis.
            Text(releaseInfo.releaseNote, maxLines = 1, overflow = TextOverflow.Ellipsis)

            // Only the spacer and link are kept out of any enclosing text selection.
            DisableSelection {
                Spacer(Modifier.height(IxlavikTheme.spacing.small))
                ClickableText(
                        text = "Change release notification settings"
                ) {
                    // The settings window opens before onDismiss runs.
                    windowManager.showSettingsWindow(SettingsPane.SoftwareUpdates)
                    onDismiss()
                }
            }
        }
    }
}
