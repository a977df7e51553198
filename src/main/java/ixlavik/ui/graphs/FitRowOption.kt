/*
 * Renders one fit as a single horizontal row. It looks up the ship type from the fit's ship type
 * id, draws that type's small icon, and shows the fit name followed by the ship's short name in
 * parentheses.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * A fit suggested in the graphs' fit selector: the ship's icon, then the fit's name and ship type.
 */
@Composable
fun FitRowOption(fitHandle: FitHandle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ship type is looked up once and reused for both the icon and the label, so the two
        // always describe the same type.
        val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
        Icons.EveItemType(
            shipType,
            Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )
        // The label is capped at one line and ends in an ellipsis, so a long fit name cannot make
        // the row taller.
        @Suppress("DEPRECATION")
        Text(
            "${fitHandle.name} (${shipType.shortName()})",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
