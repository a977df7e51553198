/*
 * Builds menu entries in a scope that gives every item the same close callback, so choosing an
 * item can dismiss the surrounding menu.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import compose.input.KeyShortcut
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.emptyIcon

class ActionsMenuScope(val onCloseMenu: () -> Unit) {

    /**
     * Passes everything to MenuItem with the theme's medium shortcut width, so shortcut labels
     * line up across items.
     */
    @Composable
    fun menuItem(
        text: String,
        enabled: Boolean = true,
        icon: (@Composable () -> Unit)? = emptyIcon,
        keyShortcut: KeyShortcut? = null,
        reserveSpaceForKeyShortcut: Boolean = false,
        action: () -> Unit
    ) = MenuItem(
        text = text,
        enabled = enabled,
        icon = icon,
        displayedKeyShortcut = keyShortcut,
        reserveSpaceForKeyShortcut = reserveSpaceForKeyShortcut,
        keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
        onCloseMenu = onCloseMenu,
        action = action
    )

    @Composable
    fun separator() = MenuSeparator()
}
