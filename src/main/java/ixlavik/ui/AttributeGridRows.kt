/*
 * Shows one grid row per attribute, with the attribute's name, the value stored on the item type,
 * and the item's own value when an item is given. Content must be called inside a GridScope, and
 * it fills columns 0 to 2 of each row.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import eve.data.Attribute
import eve.data.EveItemType
import eve.data.rawAttributeValueToStringWithUnits

import ixlavik.fitting.EveItem

/**
 * Column 2 is only emitted when item is non-null, so the type's values alone give two-column rows.
 */
internal class AttributeGridRows(
    private val attributes: List<Attribute<*>>,
    private val item: EveItem<*>?,
    private val itemType: EveItemType
) {
    @Composable
    fun GridScope.Content() {
        // The list index goes both to row and to the background choice, so list order decides the
        // row shading.
        attributes.forEachIndexed { index, attribute ->
            row(
                index,
                Modifier
                    .background(IxlavikTheme.colors.alternatingRowBackground(index))
                    .then(defaultRowModifier)
            ) {
                cell(0) {
                    Text(
                        attribute.displayName() + " ",
                        modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                cell(1) {
                    val value = itemType.attributeValues.getDoubleValue(attribute)
                    Text(
                        rawAttributeValueToStringWithUnits(value, attribute) + "\n",
                        modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                if (item != null) {
                    cell(2) {
                        // If the item has no property for this attribute, this is null and the
                        // cell stays empty.
                        val value = item.propertyOrNull(attribute)?.doubleValue
                        if (value != null) {
                            Text(
                                rawAttributeValueToStringWithUnits(value, attribute) + "\n",
                                modifier = Modifier.fillMaxWidth(),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
