/*
 * Labelled toggle controls in which the whole Row carries the toggleable or selectable modifier
 * along with its accessibility role. The inner control gets a null callback, so it only draws the
 * state while the row handles clicks as a single element. The CheckboxedText overloads delegate
 * down to CheckboxedRow.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Icon
import androidx.compose.material.RadioButton
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import ixlavik.ui.Checkbox
import ixlavik.ui.IxlavikTheme

/**
 * A checkbox followed by [content]; clicking anywhere in the row toggles it.
 */
@Composable
fun CheckboxedRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null callback means the checkbox does not handle clicks itself, so one click toggles
        // only once, through the row.
        IxlavikTheme.Checkbox(checked, onCheckedChange = null)
        // The content lies inside the toggleable row, so clicks on it toggle as well.
        content()
    }
}

/**
 * A CheckboxedRow holding just the text, always enabled.
 */
@Composable
fun CheckboxedText(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) = CheckboxedRow(checked, onCheckedChange, modifier) { Text(text) }

/**
 * Reads the state's value and writes every new value back into the same state.
 */
@Composable
fun CheckboxedText(text: String, state: MutableState<Boolean>, modifier: Modifier = Modifier) =
    CheckboxedText(text, state.value, { state.value = it }, modifier)

/**
 * A row that shows a checkmark before [content] while selected; clicking it toggles the selection.
 */
@Composable
fun CheckmarkedRow(
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The checkbox role is given to the row even though only a checkmark icon is drawn.
    Row(
        modifier = modifier.toggleable(selected, role = Role.Checkbox, onValueChange = onSelectedChange),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is always laid out and is transparent while unselected, so the content keeps
        // its position when the selection changes.
        Icon(
            IxlavikTheme.iconStyle.Check,
            contentDescription = null,
            modifier = Modifier.size(IxlavikTheme.sizes.menuItemIconSize),
            tint = if (selected) IxlavikTheme.colors.base().primary else Color.Transparent,
        )
        content()
    }
}

/**
 * A selectable row whose onClick receives no value, so the caller sets the selection; a click on
 * an already selected row still calls it.
 */
@Composable
fun RadioButtonWithText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button only shows the state; the row's selectable modifier handles the click.
        RadioButton(selected, onClick = null)
        Text(text)
    }
}

/**
 * [text], with [description] under it, and a switch after them.
 */
@Composable
fun SwitchWithText(
    text: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1f gives the texts the remaining width, which pushes the switch to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text(text)
            Text(description, style = IxlavikTheme.textStyles.detailedText())
        }
        // With a null callback the switch only shows the state, and the row's toggleable modifier
        // handles clicks.
        Switch(checked, onCheckedChange = null)
    }
}
