/*
 * Renders a settings pane where the user chooses whether and on which release lane to be told
 * about new versions, and sees the running build next to the newest release on that lane.
 * SoftwareUpdatesPane stacks the lane selector above the version panel. Both read
 * IxlavikContext.settings.ixlavikReleases, and the selector is the part that writes it, so the
 * panel compares against whichever upgradeLane the selector stored. The panel observes
 * loadLatestIxlavikReleasesAsState and moves from a checking message to an error, an up-to-date
 * notice, or the lane's latest release with a link to its page.
 */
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
import androidx.compose.foundation.text.selection.DisableSelection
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import compose.widgets.DropdownField

import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.Ixlavik
import ixlavik.ReleaseInfo
import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.UrlText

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

        // The two xxlarge spacers keep equal gaps above and below the divider.
        Spacer(Modifier.height(IxlavikTheme.spacing.xxlarge))
        Divider()
        Spacer(Modifier.height(IxlavikTheme.spacing.xxlarge))

        // The panel takes weight 1f and the trailing spacer takes 0.5f, so the height left after
        // the selector splits 2:1. For example, 300dp left gives 200dp to the panel and 100dp of
        // empty space, which lifts the centred panel toward the upper part of the pane.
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
        // Toggling writes notifyOnNewRelease straight into the settings object, with no local
        // state in between.
        IxlavikTheme.Checkbox(
            releasesSettings.notifyOnNewRelease,
            { releasesSettings.notifyOnNewRelease = it },
            modifier = Modifier.alignByBaseline(),
        )

        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("Notify me when a new ", modifier = Modifier.alignByBaseline())
                // The dropdown offers every ReleaseType entry and the callback ignores the index.
                // Picking the lane that is already selected does nothing. A real change stores the
                // new lane and clears the recorded skipped version code.
                DropdownField(
                    ReleaseType.entries,
                    releasesSettings.upgradeLane,
                    { index, lane ->
                        if (releasesSettings.upgradeLane != lane) {
                            releasesSettings.upgradeLane = lane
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
            // Keyed on upgradeLane, so the annotated sentence is rebuilt only when the lane
            // changes, not on every recomposition.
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
                        // Joins the names as a list: with three types A, B, C the indices 0, 1, 2
                        // give "A, ", "B or " and "C", so the result is "A, B or C". With two
                        // types the result is "A or B". With one type, size - 2 is -1 and never
                        // matches, so index 0 hits size - 1 and the name stands alone.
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
        // Makes the version texts selectable so they can be copied.
        SelectionContainer {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "Your Ixlavik",
                    style = IxlavikTheme.textStyles.mediumHeading,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xxxsmall))
                // The running build's name and date are fixed literals in this pane. The
                // up-to-date check below compares against Ixlavik.versionCode instead.
                Text("1.6.0-cc25-dev01", overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xxxsmall))
                Text(
                    IXLAVIK_RELEASE_DATE_FORMAT.format(1742652913005L),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xlarge))

                // Discover the latest Ixlavik release if possible and display it if it's different
                // from the one we're using.
                val releases = loadLatestIxlavikReleasesAsState().value
                // A null value means the load has not finished yet. A failed result shows its
                // failure text. Only a success reaches the per-lane lookup.
                when {
                    releases == null ->
                        Text(text = "Checking for updates", overflow = TextOverflow.Ellipsis, maxLines = 1)
                    releases.isFailure -> Text(text = releases.failure)
                    else -> {
                        val ixlavikReleases = releases.value
                        // Ixlavik only advertises updates on the user's configured upgrade track.
                        val upgradeLane = IxlavikContext.settings.ixlavikReleases.upgradeLane
                        // The loaded releases are looked up by ReleaseType. A null result means
                        // that lane has no published release.
                        val laneReleaseInfo = ixlavikReleases[upgradeLane]

                        when {
                            laneReleaseInfo == null -> {
                                Text(
                                    text = "No ${upgradeLane.displayName} release is available yet",
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // Only exact equality of version codes counts as up to date. Any other
                            // code, higher or lower, falls through to the else branch and is shown
                            // as the lane's latest release.
                            laneReleaseInfo.versionCode == Ixlavik.versionCode ->
                                Text(text = "Ixlavik is up to date", overflow = TextOverflow.Ellipsis, maxLines = 1)
                            else -> {
                                Text(
                                    text = "Latest ${upgradeLane.displayName} Release",
                                    style = IxlavikTheme.textStyles.mediumHeading,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xxxsmall))
                                Text(text = laneReleaseInfo.versionName, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Text(text = laneReleaseInfo.displayReleaseDate, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Text(laneReleaseInfo.releaseNote, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            }
                        }

                        // The link appears whenever the lane has a release, both in the up-to-date
                        // case and in the newer-release case.
                        laneReleaseInfo?.let {
                            // The release details are shown without text selection.
                            DisableSelection { ReleaseInfoDetails(it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The link to the release's web page.
 */
@Composable
private fun ReleaseInfoDetails(releaseInfo: ReleaseInfo) {
    // Both children are emitted into the caller's Column, so the spacer separates the link from
    // the release text above it.
    Spacer(Modifier.height(IxlavikTheme.spacing.small))
    UrlText("Visit webpage", releaseInfo.infoUrl)
}
