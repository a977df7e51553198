package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
 * The String argument is ignored; the row is built only from the fit handle's name and ship type.
 */
val fitHandleRowLambda: @Composable RowScope.(FitHandle, String) -> Unit = { fitHandle, _ ->
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Looked up once so the icon and the label show the same ship type.
        val shipType = IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
        Icons.EveItemType(
            shipType,
            Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )
        // Long labels are cut to one line with an ellipsis; the deprecation suppression covers
        // only this Text call.
        @Suppress("DEPRECATION")
        Text(
            "${fitHandle.name} (${shipType.shortName()})",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
