/*
 * Builds the app's dropdown menu widgets: a context menu driven by a caller-held
 * DropdownMenuState, buttons that own and open their own dropdown, item rows with an optional icon
 * and shortcut column, separators and headings. MenuButton keeps the open flag in remembered
 * state. It hands an opener to its trigger content and a closer to its menu content, and
 * IconMenuButton only supplies an IconButton trigger to it. MenuItem runs its action and then
 * onCloseMenu, so items inside a MenuButton should receive that closer. Sizes, spacing, colors and
 * text styles all come from IxlavikTheme.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Icon
import androidx.compose.material.MenuDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.movableContentWithReceiverOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.widgets.DropdownMenuItem
import compose.widgets.IconButton
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

// A menu item icon that displays nothing
val emptyIcon: @Composable () -> Unit = { }

/**
 * Whether the menu is open is decided by the caller's DropdownMenuState; the default dismiss
 * handler sets its status to Closed, so a caller passing its own onDismissRequest must close the
 * state itself.
 */
@Composable
fun ContextMenu(
    state: DropdownMenuState,
    onDismissRequest: () -> Unit = { state.status = DropdownMenuState.Status.Closed },
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    DropdownMenu(
        state,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        content = content
    )
}

/**
 * The open state lives in MenuButton; iconPadding is applied inside the IconButton, around the
 * icon itself.
 */
@Composable
fun IconMenuButton(
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.MenuImageVector,
    iconPadding: PaddingValues = PaddingValues(4.dp),
    contentDescription: String,
    menuContent: @Composable ColumnScope.(closeMenu: () -> Unit) -> Unit
) {
    MenuButton(
        modifier,

        content = { onClick ->
            IconButton(
                onClick = onClick
            ) {
                Icon(
                    icon,
                    contentDescription,
                    Modifier.padding(iconPadding)
                )
            }
        },
        menuContent = menuContent,
    )
}

/**
 * Each MenuButton keeps its own open flag, which the caller cannot set directly and can only
 * change through the lambdas passed to content and menuContent.
 */
@Composable
fun MenuButton(
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable (openMenu: () -> Unit) -> Unit,
    menuContent: @Composable ColumnScope.(closeMenu: () -> Unit) -> Unit
) {
    var showMenu by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
    ) {
        // The trigger decides when to call the opener, for example on a click.
        content { showMenu = true }

        // A dismiss request (such as a click outside) and the closeMenu lambda both reset the same
        // flag; offset shifts the popup from its default position.
        DropdownMenu(
            showMenu,
            onDismissRequest = { showMenu = false },
            offset = offset,
        ) {
            // Pass this closer on as MenuItem's onCloseMenu so that choosing an item hides the
            // menu.
            menuContent { showMenu = false }
        }
    }
}

@Composable
fun MenuItem(
    text: String,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    displayedKeyShortcut: KeyShortcut? = null,
    reserveSpaceForKeyShortcut: Boolean = false,
    keyShortcutDescriptorWidth: Dp = IxlavikTheme.sizes.menuItemKeyShortcutWidthSmall,
    onCloseMenu: () -> Unit,
    action: () -> Unit
) {
    // Made anew when the icon lambda changes.
    val iconContent = remember(icon) { icon?.let { movableContentOf(it) } }
    // Made anew when the icon, text, shortcut, reserve flag or width changes.
    val content = remember(iconContent, text, displayedKeyShortcut, reserveSpaceForKeyShortcut, keyShortcutDescriptorWidth) {
        // Movable content keeps the row's composition state if its call site moves, as long as
        // none of the remember keys above change.
        movableContentWithReceiverOf<RowScope> {
            if (iconContent != null) {
                Box(
                    Modifier.padding(end = IxlavikTheme.spacing.xsmall).size(IxlavikTheme.sizes.menuItemIconSize)
                ) {
                    iconContent()
                }
            }

            Text(
                text,
                style = IxlavikTheme.textStyles.menuItem,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The weighted Spacer takes the leftover width, at least the larger spacing, and
            // pushes the shortcut column to the row's end.
            if (displayedKeyShortcut != null || reserveSpaceForKeyShortcut) {
                Spacer(Modifier.weight(1f).widthIn(min = IxlavikTheme.spacing.larger))

                if (displayedKeyShortcut != null) {
                    Text(
                        displayedKeyShortcut.displayString(),
                        modifier = Modifier.width(keyShortcutDescriptorWidth),
                        textAlign = TextAlign.End,
                        color = IxlavikTheme.colors.menuItemSecondary(),
                        style = IxlavikTheme.textStyles.menuItem,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    // An empty column of the same width keeps this label aligned with items that
                    // do show a shortcut.
                    Spacer(Modifier.width(keyShortcutDescriptorWidth))
                }
            }
        }
    }

    // The action runs before onCloseMenu, so if the action throws, the menu is not closed.
    DropdownMenuItem(
        onClick = {
            action()
            onCloseMenu()
        },
        enabled = enabled
    ) {
        content()
    }
}

@Composable
fun MenuSeparator() {
    // Fraction of the menu item's content padding; in the 0-1 range
    val paddingScale = 0.75F
    // The left padding for left-to-right layout is used for both sides; for example, a 16dp item
    // padding gives a 12dp inset on each side.
    val horizontalPadding = MenuDefaults.DropdownMenuItemContentPadding.calculateLeftPadding(LayoutDirection.Ltr) * paddingScale

    // Draws a 1dp line across the menu width, minus the insets, with a small gap above and below.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding).padding(vertical = IxlavikTheme.spacing.xxsmall).height(1.dp).background(IxlavikTheme.colors.menuItemSeparator())
    )
}

/**
 * Draws a plain, non-clickable label that groups the items below it.
 */
@Composable
fun MenuItemHeading(
    text: String,
    extraTopPadding: Boolean = true
) {
    val style = IxlavikTheme.textStyles.menuItemHeading()
    // This padding adds to the item content padding; extraTopPadding adds a larger gap from the
    // items above, and false uses the small xsmall gap, for example for a first heading.
    Text(
        text,
        modifier = Modifier.padding(MenuDefaults.DropdownMenuItemContentPadding).padding(top = if (extraTopPadding) { IxlavikTheme.spacing.larger } else { IxlavikTheme.spacing.xsmall }, bottom = IxlavikTheme.spacing.xxxsmall),
        style = style
    )
}
