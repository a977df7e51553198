package ixlavik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ixlavik.IXLAVIK_RELEASE_DATE_FORMAT
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.loadLatestIxlavikReleasesAsState

internal object SoftwareUpdatesPaneLambda1 {
  @Composable
  operator fun invoke() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(
        text = "Your Ixlavik",
        style = IxlavikTheme.textStyles.mediumHeading,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xxxsmall))
      Text("1.6.0-cc25-dev01", overflow = TextOverflow.Ellipsis, maxLines = 1)
      Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xxxsmall))
      // The fixed timestamp is epoch milliseconds for this build's release, shown with the shared
      // release-date format.
      Text(
        IXLAVIK_RELEASE_DATE_FORMAT.format(1742652913005L),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Spacer(modifier = Modifier.height(IxlavikTheme.spacing.xlarge))

      // Discover the latest Ixlavik release if possible and display it if it's different
      // from the one we're using.
      val successResult = loadLatestIxlavikReleasesAsState().value
      // The state value is null until the release lookup completes, so the null branch covers the
      // first composition and the wait for the result.
      when {
        successResult == null ->
          Text(text = "Checking for updates", overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The failure message itself is shown, with no line limit, so a long error can wrap.
        successResult.isFailure -> Text(text = successResult.failure())
        else -> {
          val ixlavikReleases = successResult.value()
          // Ixlavik only advertises updates on the user's configured upgrade track.
          val upgradeLane = IxlavikContext.settings.ixlavikReleases.upgradeLane
          // A null entry means the list has no release on the configured lane, which is reported
          // separately from a failed lookup.
          val laneReleaseInfo = ixlavikReleases[upgradeLane]

          when {
            laneReleaseInfo == null -> {
              Text(
                text = "No ${upgradeLane.displayName} release is available yet",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
              )
            }
            // The running build's version code is 5, so an equal lane version means no newer
            // release on that lane; any other code, higher or lower, shows the lane release.
            laneReleaseInfo.versionCode == 5 ->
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

          // This runs after the inner when, so the details also appear when the lane release
          // matches the running build; only a lane with no release skips them.
          laneReleaseInfo?.let {
            // The release details are shown without text selection.
            DisableSelection { ReleaseInfoDetails(it) }
          }
        }
      }
    }
  }
}
