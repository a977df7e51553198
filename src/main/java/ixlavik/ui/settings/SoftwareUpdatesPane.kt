package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import compose.widgets.DropdownField

import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme

@Composable
fun SoftwareUpdatesPane() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        UpgradeLaneSelector()

        // Equal spacing on both sides keeps the divider centred between the two sections.
        Spacer(Modifier.height(IxlavikTheme.spacing.xxlarge))
        Divider()
        Spacer(Modifier.height(IxlavikTheme.spacing.xxlarge))

        // Weight 1 here against 0.5 on the trailing spacer gives this area two thirds of the space
        // left below the divider.
        LatestVersion(Modifier
            .fillMaxWidth()
            .weight(1f))
        Spacer(Modifier.weight(0.5f))
    }
}

@Composable
private fun UpgradeLaneSelector() {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        val releasesSettings = IxlavikContext.settings.ixlavikReleases
        // Aligned by baseline with the texts in the nested row so the checkbox sits level with the
        // first line of the sentence.
        IxlavikTheme.Checkbox(
            releasesSettings.notifyOnNewRelease,
            { releasesSettings.notifyOnNewRelease = it },
            modifier = Modifier.alignByBaseline(),
        )

        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("Notify me when a new ", modifier = Modifier.alignByBaseline())
                DropdownField(
                    ReleaseType.entries,
                    releasesSettings.upgradeLane,
                    { index, lane ->
                        if (releasesSettings.upgradeLane != lane) {
                            releasesSettings.upgradeLane = lane
                            // A skipped version belongs to the previous lane, so it is cleared
                            // only when the lane actually changes; reselecting the same lane keeps
                            // it.
                            releasesSettings.resetLatestSkippedVersionCode()
                        }
                    },
                    modifier = Modifier
                        .width(120.dp)
                        .alignByBaseline(),
                )
                Text(" version is released", modifier = Modifier.alignByBaseline())
            }

            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))

            val upgradeLane = releasesSettings.upgradeLane
            // Keyed on the lane so the string is rebuilt only when the selection changes, not on
            // every recomposition.
            val description = remember(upgradeLane) {
                buildAnnotatedString {
                    append("You will be notified whenever a ")
                    val underlined = SpanStyle(textDecoration = TextDecoration.Underline)
                    // Release types are ordered, so the lane includes every type up to and including itself
                    val typesToBeNotifiedOf = ReleaseType.entries.takeWhile { it <= upgradeLane }
                    typesToBeNotifiedOf.forEachIndexed { typeIndex, type ->
                        withStyle(underlined) {
                            append(type.displayName)
                        }
                        // Joins names as a spoken list: with three types, "A, B or C"; with two,
                        // "A or B"; with one, just the name. Index size - 1 is the last item and
                        // gets no separator.
                        when(typeIndex) {
                            typesToBeNotifiedOf.size - 2 -> append(" or ")
                            typesToBeNotifiedOf.size - 1 -> Unit
                            else -> append(", ")
                        }
                    }
                    append(" version is released.")
                }
            }
            Text(description, style = IxlavikTheme.textStyles.detailedText())
        }

    }
}

@Composable
private fun LatestVersion(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        SelectionContainer {
            // Shows "No data" when the key holds no value; the selection container lets the user
            // copy the text.
            Text(Session.debugSettings.getString("RELEASES_INFO") ?: "No data")
        }
    }
}
