/*
 * Decides once per composition, at startup, whether to show a tournament-deactivation question or
 * a new-release notice, and never both in the same launch. Two remembered state values in
 * OnStartupDialogs select which dialog composes, and each dialog's onDismiss resets its own value.
 * The release dialog loads release metadata as state and renders a pending, failed or loaded view.
 * Its skip button stores a version code that the startup check later compares against, so skipped
 * releases stay quiet.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import compose.utils.LocalWindow
import compose.widgets.FlatButtonWithText
import java.awt.Window
import java.awt.Desktop
import java.net.URI
import ixlavik.Ixlavik
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ReleaseInfo
import ixlavik.ReleaseType
import ixlavik.IxlavikContext
import ixlavik.loadLatestIxlavikReleasesAsState
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.InnerDialog

@Composable
fun OnStartupDialogs() {
  // Set only by the startup effect and cleared on dismiss; the dialog also needs a non-null active
  // tournament to compose.
  var showDeactivateNonCurrentTournamentDialog by remember { mutableStateOf(false) }
  val activeTournament = IxlavikContext.tournaments.activeTournamentDescriptor
  if (showDeactivateNonCurrentTournamentDialog && activeTournament != null) {
    DeactivateNonCurrentTournamentDialog(activeTournament) {
      showDeactivateNonCurrentTournamentDialog = false
    }
  }

  // Null means no release dialog is shown; otherwise it holds the release type the dialog looks up
  // in the loaded release map.
  var newIxlavikReleaseDialogUpgradeReleaseType by remember { mutableStateOf<ReleaseType?>(null) }
  newIxlavikReleaseDialogUpgradeReleaseType?.let { upgradeReleaseType ->
    NewIxlavikReleaseDialog(upgradeReleaseType) {
      newIxlavikReleaseDialogUpgradeReleaseType = null
    }
  }

  val settings = IxlavikContext.settings

  // Read during composition so the one-shot effect can raise this window when it opens a dialog.
  val window: Window? = LocalWindow.current
  // On startup, either offer to deactivate an active tournament that is no longer the current one,
  // or notify about a new release that hasn't been skipped
  LaunchedEffect(Unit) {
    // The tournament question has priority: when the active tournament differs from
    // currentTournamentDescriptor and the user has not opted out, the release branch is skipped
    // for this launch.
    if (activeTournament != null && activeTournament != currentTournamentDescriptor && !settings.doNotAskAboutNonCurrentButActiveTournament.value) {
      showDeactivateNonCurrentTournamentDialog = true
      window?.toFront()
    }
    else if (settings.ixlavikReleases.notifyOnNewRelease) settings.ixlavikReleases.latestUpgradeableReleaseTypeAndVersionCode()?.let { (upgradeReleaseType, upgradeReleaseVersionCode) ->
      if (upgradeReleaseVersionCode != null &&
        upgradeReleaseVersionCode > Ixlavik.versionCode && // upgrading would be useless/impossible
        upgradeReleaseVersionCode > settings.ixlavikReleases.latestSkippedVersionCode // this release has not been skipped
      ) {
        // time to notify about a new release!
        newIxlavikReleaseDialogUpgradeReleaseType = upgradeReleaseType
        // Reached only when both version checks pass. For example, with installed 10 and skipped
        // 11, an upgrade of 12 gets here, while an upgrade of 11 fails the skip check.
        window?.toFront()
      }
    }
  }


}

@Composable
private fun DeactivateNonCurrentTournamentDialog(activeTournament: TournamentDescriptor, onDismiss: () -> Unit) {
  // Confirming clears activeTournamentId, which ends use of that tournament's rules; closing is
  // handed back to the caller through onDismiss.
  InnerDialog(
    confirmText = "Deactivate ${activeTournament.shortName}",
    dismissText = "Close",
    onConfirm = { IxlavikContext.settings.activeTournamentId = null },
    onDismiss = onDismiss,
  ) {
    // This is the same setting the startup check reads, so it governs whether this question
    // appears on later launches.
    val doNotAskAboutNonCurrentTournamentSetting = IxlavikContext.settings.doNotAskAboutNonCurrentButActiveTournament
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // trimIndent strips the shared leading indentation and the blank first and last lines, which
      // leaves two lines of text.
      Text("""
                   ${activeTournament.name} is over. Congratulations to ${activeTournament.winner}!
                   Would you like to stop using the rules for ${activeTournament.shortName} now?
                """.trimIndent())
      Spacer(Modifier.height(IxlavikTheme.spacing.larger))
      CheckboxedText("Don't ask again", doNotAskAboutNonCurrentTournamentSetting)
      Spacer(Modifier.height(IxlavikTheme.spacing.xsmall))
      Text("You can change the active tournament any time in Settings->Tournaments", style = IxlavikTheme.textStyles.detailedText())
    }
  }
}

@Composable
private fun NewIxlavikReleaseDialog(upgradeReleaseType: ReleaseType, onDismiss: () -> Unit) {
  val urlHandler = LocalUriHandler.current
  // The value is null while loading, which makes upgradeReleaseInfo null whenever loading is
  // pending, has failed or found no entry for this type.
  val releases = loadLatestIxlavikReleasesAsState().value
  val upgradeReleaseInfo = releases?.valueOrNull()?.get(upgradeReleaseType)

  val windowManager = LocalIxlavikWindowManager.current

  InnerDialog(
    title = "New Ixlavik Release Available",
    confirmText = null,
    dismissText = null,
    onConfirm = null,
    onDismiss = onDismiss,
    extraButtons = {
      FlatButtonWithText("Visit webpage", enabled = upgradeReleaseInfo != null) {
        // Nothing opens when the release has no infoUrl.
        upgradeReleaseInfo?.infoUrl?.let { urlHandler.openUri(it) }
      }
      FlatButtonWithText("Skip this release", enabled = upgradeReleaseInfo != null) {
        // The !! relies on this button being enabled only when upgradeReleaseInfo is non-null.
        // Storing this code makes the startup check ignore this release and any older one.
        IxlavikContext.settings.ixlavikReleases.latestSkippedVersionCode = upgradeReleaseInfo!!.versionCode
        onDismiss()
      }
      FlatButtonWithText("Remind me later", onClick = onDismiss)
    },
  ) {
    // Present content
    when {
      // pending
      releases == null -> Text("Fetching latest version metadata", maxLines = 1, overflow = TextOverflow.Ellipsis)
      // failed to get info
      releases.isFailure -> Text(releases.failure)
      // have info, dialog being presented so there should be a new release
      else -> {
        // Data has loaded but holds no entry for the type chosen by the startup check.
        if (upgradeReleaseInfo == null) {
          Text("Something is fishy...", maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text("No ${upgradeReleaseType.displayName} release is available yet", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        else {
          SelectionContainer {
            Column {
              // trimMargin strips everything up to and including each leading '|', so the text has
              // no source indentation.
              Text(
                """
              |There is a new release available:
              | version ${upgradeReleaseInfo.versionCode}
              |
              |${upgradeReleaseInfo.infoUrl}
              """.trimMargin()
              )
              ReleaseNotesContent(upgradeReleaseInfo, windowManager, onDismiss)()
              // Install hands the release to doSelfUpgrade and then dismisses, whatever
              // doSelfUpgrade did.
              FlatButtonWithText("Install", onClick = {
                windowManager.doSelfUpgrade(upgradeReleaseInfo)
                onDismiss()
              })
            }
          }
        }

      }
    }

  }
}

/**
 * There is no installer to run here: this opens the release's web page, where the desktop can
 * browse.
 */
private fun IxlavikWindowManager.doSelfUpgrade(releaseInfo: ReleaseInfo) {
  // When the Desktop API or its BROWSE action is unsupported, nothing happens. A malformed infoUrl
  // makes the URI constructor throw URISyntaxException.
  if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
    Desktop.getDesktop().browse(URI(releaseInfo.infoUrl))
}
