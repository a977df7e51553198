/*
 * Lists the settings panes as enum entries implementing PaneDescriptor, each pairing a display
 * title, an icon lambda and a content lambda with a scroll flag. Each icon draws an XML resource
 * through painterResource with no content description and applies whatever modifier the caller
 * passes. Entry order is the order of SettingsPane.entries.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import ixlavik.ui.widgets.PaneDescriptor

/**
 * Each settings pane with its sidebar title, icon and content; verticallyScrollable tells the host
 * whether to wrap content in a vertical scroll, and it is false for Skill Sets and Ixlavik
 * Updates.
 */
enum class SettingsPane(
    override val title: String,
    override val icon: @Composable (Modifier) -> Unit,
    val content: @Composable () -> Unit,
    val verticallyScrollable: Boolean
) : PaneDescriptor {
    /**
     * The companion's default returns this entry, so it is the fallback pane.
     */
    Appearance(
        title = "Appearance",
        icon = { modifier ->
            Image(painterResource("icons/appearance.xml"), null, modifier)
        },
        content = { AppearanceSettingsPane() },
        verticallyScrollable = true
    ),
    FitExportOptions(
        title = "Fit Export",
        icon = { modifier ->
            Image(painterResource("icons/fit-export.xml"), null, modifier)
        },
        content = { FitExportOptionsPane() },
        verticallyScrollable = true
    ),
    SkillSets(
        title = "Skill Sets",
        icon = { modifier ->
            Image(painterResource("icons/skill-set.xml"), null, modifier)
        },
        content = { SkillSetSettingsPane() },
        verticallyScrollable = false
    ),
    Tournaments(
        title = "Tournaments",
        icon = { modifier ->
            Image(painterResource("icons/tournament.xml"), null, modifier)
        },
        content = { TournamentSettingsPane() },
        verticallyScrollable = true
    ),
    /**
     * The entry name SoftwareUpdates differs from its title "Ixlavik Updates", so code that
     * matches by title needs the title string.
     */
    SoftwareUpdates(
        title = "Ixlavik Updates",
        icon = { modifier ->
            Image(painterResource("icons/update.xml"), null, modifier)
        },
        content = { SoftwareUpdatesPane() },
        verticallyScrollable = false
    ),
    About(
        title = "About Ixlavik",
        icon = { modifier ->
            Image(painterResource("icons/about.xml"), null, modifier)
        },
        content = { AboutPane() },
        verticallyScrollable = true
    );

    companion object {
        /**
         * This is a getter, not a stored value, so it reads Appearance on each access.
         */
        val default get() = SettingsPane.Appearance
    }
}
