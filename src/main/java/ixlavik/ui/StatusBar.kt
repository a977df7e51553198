/*
 * Builds the window's bottom status bar: on the left, text with the Tranquility server status, and
 * on the right, menu and icon buttons that open other windows. The status comes from a
 * produceState value that starts as null and is filled in by fetchTranquilityStatus on the IO
 * dispatcher. A weighted spacer pushes every button to the right end. The current-tournament menu
 * appears only while currentTournamentDescriptor is non-null. Its checkmarks compare
 * IxlavikContext.settings.activeTournamentId with the tournament's id, and each window opens
 * through the manager read from LocalIxlavikWindowManager.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontWeight

import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.EasyTooltipPlacement
import compose.utils.tooltip
import compose.widgets.IconButton

import eve.esi.models.GetStatusOk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.emptyIcon

/**
 * The status of the Tranquility server, fetched in the background; `null` until it is known.
 */
@Composable
private fun tranquilityStatus() =
    produceState<Result<GetStatusOk>?>(null) {
        // Runs the fetch on Dispatchers.IO so the request stays off the UI thread, and hands over
        // the producer scope so fetchTranquilityStatus can set the state's value.
        withContext(Dispatchers.IO) {
            fetchTranquilityStatus(this@produceState)
        }
    }

@Composable
fun BottomStatusBar() {
    val tranquilityStatus by tranquilityStatus()
    // Picks one of three texts: null gives "unknown", a failed Result gives the exception message,
    // and a success with 25000 players gives "Tranquility has 25000 players online". The !!
    // operators are needed because a delegated property cannot be smart-cast after the null check.
    val statusText: String = when {
        tranquilityStatus == null -> "Tranquility status: unknown"
        tranquilityStatus!!.isFailure -> {
            val e = tranquilityStatus!!.exceptionOrNull()!!
            "Failed to retrieve tranquility status: ${e.message}"
        }
        else -> "Tranquility has ${tranquilityStatus!!.getOrNull()!!.players} players online"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IxlavikTheme.sizes.statusBarHeight)
            .padding(vertical = IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = statusText,
            modifier = Modifier.padding(start = IxlavikTheme.spacing.horizontalEdgeMargin),
        )
        // weight(1f) takes all leftover width so the following buttons sit at the right edge, and
        // widthIn keeps at least an xsmall gap when the status text is long.
        Spacer(Modifier.weight(1f).widthIn(min = IxlavikTheme.spacing.xsmall))
        // let serves only as a null check; CurrentTournamentMenuButton reads
        // currentTournamentDescriptor again itself.
        currentTournamentDescriptor?.let {
            CurrentTournamentMenuButton()
            Spacer(Modifier.width(IxlavikTheme.spacing.xsmall))
        }
        val windowManager = LocalIxlavikWindowManager.current
        AllTournamentMenuButton()
        // Keying remember on windowManager keeps the same lambda across recompositions until the
        // manager changes; the graphs window opens on its Damage pane.
        val onClickGraphs = remember(windowManager) {
            { windowManager.showGraphsWindow(GraphsWindowPane.Damage) }
        }
        StatusBarButton(
            onClickGraphs,
            { modifier -> Icons.Graphs("Show Graphs", modifier) },
            "Graphs",
        )
        val onClickMarket = remember(windowManager) { windowManager::showMarketTreeWindow }
        StatusBarButton(
            onClickMarket,
            { modifier -> Icons.Market("Show Market Tree", modifier) },
            "Market Tree",
        )
        val onClickSettings = remember(windowManager) { { windowManager.showSettingsWindow() } }
        StatusBarButton(
            onClickSettings,
            { modifier -> Icons.Settings("Show Settings", modifier) },
            "Settings",
        )
        Spacer(Modifier.width(IxlavikTheme.spacing.xsmall))
    }
}

/**
 * The function is inline, so icon must be crossinline because it is called inside IconButton's
 * content lambda, while onClick is noinline because it is passed on as a value.
 */
@Composable
private inline fun StatusBarButton(
    noinline onClick: () -> Unit,
    crossinline icon: @Composable (Modifier) -> Unit,
    tooltipText: String,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.tooltip(tooltipText, placement = EasyTooltipPlacement.elementTopCenter).fillMaxHeight(),
    ) {
        icon(Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall, horizontal = IxlavikTheme.spacing.xsmall))
    }
}

/**
 * Shift+Cmd+T, which this file shows beside the "Use Tournament Rules" menu item.
 */
val ToggleUseTournamentRulesKeyShortcut =
    KeyShortcut(Key.T, KeyboardModifierMatcher().shift().cmd())

@Composable
private fun CurrentTournamentMenuButton() {
    // The !! relies on the caller composing this only while a current tournament exists, as
    // BottomStatusBar does.
    val tournament = currentTournamentDescriptor!!
    val windowManager = LocalIxlavikWindowManager.current
    MenuButton(
        content = {
            IxlavikTheme.IntegratedButton(
                onClick = it,
                textStyle = LocalTextStyle.current.copy(
                    fontWeight = when {
                        // Bold on Windows and semibold on every other host OS.
                        hostOs == OS.Windows -> FontWeight.Bold
                        else -> FontWeight.SemiBold
                    }
                ),
            ) {
                currentTournamentButtonContent(tournament)
            }
        },
        modifier = Modifier.tooltip(
            tournament.name,
            placement = EasyTooltipPlacement.elementTopCenter,
        ).fillMaxHeight(),
    ) {
        // The icon shows a checkmark while this tournament's rules are active, and the action
        // toggles them through toggleUseCurrentTournamentRules.
        menuItem(
            onCloseMenu = it,
            text = "Use Tournament Rules",
            icon = { useTournamentRulesIcon(tournament) },
            keyShortcut = ToggleUseTournamentRulesKeyShortcut,
            action = ::toggleUseCurrentTournamentRules,
        )
        val showCompositions = remember(windowManager, tournament) {
            { windowManager.showTournamentWindow(tournament) }
        }
        menuItem(
            onCloseMenu = it,
            text = "Show Compositions",
            action = showCompositions,
        )
    }
}

/**
 * Every item reserves the same shortcut column width, so items with and without a shortcut line up
 * in the same menu.
 */
@Composable
private fun menuItem(
    onCloseMenu: () -> Unit,
    text: String,
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    action: () -> Unit,
) = MenuItem(
    text = text,
    icon = icon,
    displayedKeyShortcut = keyShortcut,
    reserveSpaceForKeyShortcut = true,
    keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
    onCloseMenu = onCloseMenu,
    action = action,
)

@Composable
private fun AllTournamentMenuButton() {
    val windowManager = LocalIxlavikWindowManager.current
    MenuButton(
        content = {
            IxlavikTheme.IntegratedButton(
                onClick = it,
            ){ Icons.Tournaments() }
        },
        menuContent = {
            tournamentDescriptorById.values.forEach { tournament ->
                val name = tournament.name
                // Each tournament in tournamentDescriptorById gets one item, in the map's
                // iteration order, with its own remembered lambda keyed on that tournament.
                val action = remember(windowManager, tournament) {
                    { windowManager.showTournamentWindow(tournament) }
                }
                MenuItem(name, action = action, onCloseMenu = it)
            }
        },
    )
}

/**
 * The current tournament's short name, with a checkmark while its rules are in use.
 */
@Composable
private fun currentTournamentButtonContent(tournament: TournamentDescriptor) {
    Text(tournament.shortName)
    // The checkmark and its spacer appear only when the active tournament id matches this
    // tournament's id.
    if (IxlavikContext.settings.activeTournamentId == tournament.id) {
        Spacer(Modifier.width(IxlavikTheme.spacing.xxsmall))
        Icons.OkCheckmark()
    }
}

@Composable
private fun useTournamentRulesIcon(tournament: TournamentDescriptor) {
    // Uses the same id comparison as the button content, so the menu icon and the button checkmark
    // always agree.
    if (IxlavikContext.settings.activeTournamentId == tournament.id)
        Icons.OkCheckmark()
    else
        emptyIcon()
}
