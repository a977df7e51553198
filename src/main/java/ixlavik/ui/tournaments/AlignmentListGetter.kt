/*
 * Wraps an alignment list as an index-to-alignment function; out-of-range indexes throw.
 */
package ixlavik.ui.tournaments

import androidx.compose.ui.Alignment

internal class AlignmentListGetter(val list: List<Alignment>) : (Int) -> Alignment {
	override fun invoke(index: Int) = list[index]
}
