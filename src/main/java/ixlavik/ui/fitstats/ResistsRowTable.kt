package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import eve.data.asHitPoints
import eve.data.asResistFactor
import ixlavik.fitting.ItemDefense
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable

/**
 * Tooltip body for one resist row, pairing the defense's damage reduction with its raw hitpoints;
 * the defense name is lowercased to read inside the description.
 */
class ResistsRowTable(
    private val resistFactor: Double,
    private val defense: ItemDefense,
    private val hp: Double,
) {
    @Composable
    operator fun invoke() {
        val tooltips = arrayOf(
            ValueWithDescription(
                resistFactor.asResistFactor(),
                defense.name.lowercase() + " damage reduction"
            ),
            ValueWithDescription(hp.asHitPoints(useUnits = false), "raw hitpoints"),
        )
        ValueWithDescriptionTable(tooltips)
    }
}
