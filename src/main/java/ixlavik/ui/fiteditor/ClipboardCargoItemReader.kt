/*
 * Reads clipboard text as a cargo item type and amount, yielding null when the lookup yields null.
 */
package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType

internal object ClipboardCargoItemReader : (EveData, String) -> Pair<EveItemType, Int>? {

    override fun invoke(eveData: EveData, text: String): Pair<EveItemType, Int>? {
        return eveData.cargoItemFromClipboardText(text)
    }
}
