package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

import ixlavik.ui.IxlavikTheme

/**
 * A value with what it means, e.g. "1,234" with "raw hitpoints": one line of a tooltip table.
 */
class ValueWithDescription(val value: String, val description: String)

/**
 * The values, right-aligned in one column, beside their descriptions.
 */
@Composable
fun ValueWithDescriptionTable(values: List<ValueWithDescription>) {
    /**
     * Two columns rather than a row per line, so values line up right-aligned. Each value and its
     * description share an index, so both columns must keep the same order.
     */
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        Column(horizontalAlignment = Alignment.End) {
            // Both columns iterate the same list, so the n-th value sits beside the n-th
            // description.
            values.forEach { Text(it.value, fontWeight = FontWeight.Bold) }
        }
        Column {
            values.forEach { Text(it.description) }
        }
    }
}
