/*
 * Being an object, one callback instance is reused by every caller that passes it.
 */
package ixlavik.ui.tournaments

import androidx.compose.ui.text.TextLayoutResult

// No-op onTextLayout callback.
internal object ShipSlotTextLayoutCallback : (TextLayoutResult) -> Unit {
	override fun invoke(layoutResult: TextLayoutResult) {}
}
