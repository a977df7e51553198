package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense

/**
 * Returns the resonance property for [damageType] of the defense selected by [defense].
 */
internal class ResistanceEffectSource(
    private val defense: (Fit) -> ItemDefense,
    private val damageType: DamageType,
) {
    /**
     * Null when the selected defense has no resonance entry for this damage type.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? = defense(fit).resonances[damageType]
}
