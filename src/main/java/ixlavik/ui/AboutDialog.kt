/*
 * Shows an About dialog over the given window and registers it as the desktop's About action.
 * AboutDialog holds a boolean state: the handler registered on first composition sets it to true,
 * which composes InnerDialog with AboutDialogContent and brings the parent window forward, and
 * dismissing sets it back to false. AboutDialogContent stacks a title, a formatted build
 * timestamp, a randomly chosen quote, an attribution notice and the running Java runtime's
 * details.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import java.awt.Desktop
import java.awt.Window
import java.text.SimpleDateFormat

import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog

/**
 * Pool for the quote in AboutDialogContent; trimIndent removes the shared leading indentation so
 * multi-line entries render flush. It must stay non-empty, because random() throws on an empty
 * list.
 */
private val ArilouQuotes =
    listOf(
        """
        Hello my little one. I am so pleased to see you!
        You have done well for yourself.
        It is gratifying.
        """.trimIndent(),
        """
        Hello my clever child. We have met again and I am pleased.
        Your people are so beautiful... so unspoiled.
        """.trimIndent(),
        "Did you desire this meeting, Captain, or did we?",
        """
        Hello. We are pleased to see you again.
        Have you any numbness yet?
        Good. It should be too soon for that. Too soon by far.
        """.trimIndent(),
        """
        Last night as you slept, I touched your face and you smiled!...
        but now you frown. A pity. Smiling is healthier.
        """.trimIndent(),
        "The enemy of your enemy is your friend... at least for a time.",
        """
        Human. You flail at the wind. Cease your violence.
        Would you hurt your pet? Your child? Your beast?
        Please... rethink your posture.
        """.trimIndent(),
    )

@Composable
fun AboutDialog(parentWindow: Window) {
    // Only the About handler sets this to true and only onDismiss sets it to false, so the dialog
    // appears solely through the desktop action.
    var showAboutDialog by remember { mutableStateOf(false) }

    if (showAboutDialog) {
        InnerDialog(
            title = null,
            onDismiss = { showAboutDialog = false },
            content = { AboutDialogContent(Modifier) },
            modifier = Modifier.width(IxlavikTheme.sizes.aboutDialogWidth),
            initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
            dismissText = "Close",
        )

        // Bring the parent window to the front when the dialog is shown
        LaunchedEffect(Unit) {
            // Because this effect sits inside the if, it is cancelled when the dialog closes and
            // restarts each time the dialog reappears, so the window is raised on every opening.
            parentWindow.toFront()
        }
    }

    // Add ourselves to the Apple menu's About menu item
    LaunchedEffect(Unit) {
        // Where the platform lacks APP_ABOUT support, no handler is registered and the dialog has
        // no other way to open here.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler {
                showAboutDialog = true
            }
        }
    }
}

@Composable
fun AboutDialogContent(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Ixlavik 1.6.0-cc25-dev01",
            style = IxlavikTheme.textStyles.largeHeading.copy(fontWeight = FontWeight.Bold)
        )

        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The Long is read as milliseconds since the epoch, and getDateInstance uses the default
        // locale and style, so the shown text varies by locale.
        Text(
            text = SimpleDateFormat.getDateInstance().format(1742652913005),
            textAlign = TextAlign.Center,
            style = IxlavikTheme.textStyles.smallHeading.copy(fontWeight = FontWeight.Normal)
        )

        Spacer(Modifier.height(IxlavikTheme.spacing.xlarge))

        // remember keeps one quote across recompositions while the content stays composed; closing
        // and reopening the dialog composes it anew and picks again.
        val quote = remember { ArilouQuotes.random() }

        Text(quote, textAlign = TextAlign.Center)

        Spacer(Modifier.height(IxlavikTheme.spacing.xlarge))
        Divider()
        Spacer(Modifier.height(IxlavikTheme.spacing.xlarge))

        Text(
            """
            Ixlavik displays icons from EVE Online
            © 2014 CCP hf. All rights reserved.
    
            "EVE", "EVE Online", "CCP", and all related logos and images are trademarks or registered trademarks of CCP hf.
            """.trimIndent(),
            style = IxlavikTheme.textStyles.caption,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(IxlavikTheme.spacing.xlarge))
        Divider()
        Spacer(Modifier.height(IxlavikTheme.spacing.xlarge))

        // System.getProperty returns null for an absent key, which the string template would print
        // as "null".
        Text(
            "${System.getProperty("java.runtime.name")} ${
                System.getProperty("java.version")
            } by ${System.getProperty("java.vendor")}",
            style = IxlavikTheme.textStyles.caption,
            textAlign = TextAlign.Center
        )
    }
}
