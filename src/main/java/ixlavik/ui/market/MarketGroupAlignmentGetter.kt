package ixlavik.ui.market

import androidx.compose.ui.Alignment

/**
 * Returns the alignment at the given index of [alignments]; used in `MarketGroupItemsList`.
 */
internal class MarketGroupAlignmentGetter(
    private val alignments: List<Alignment>,
) : (Int) -> Alignment {
    /**
     * Throws IndexOutOfBoundsException when index is outside alignments, so callers must stay in
     * range.
     */
    override fun invoke(index: Int): Alignment = alignments[index]
}
