package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * An effect source showing the relative DPS change caused by the effects on a module's activation duration and on
 * the damage multiplier property picked by [damageMultiplier].
 */
fun CommonEffectSources.dpsEffect(
    description: String,

    /** Shown when the affected properties or their effects aren't found */
    missingText: String,

    damageMultiplier: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
) = object : GenericDisplayedEffectSource(description) {
    @Composable
    override fun valueOrMissingText(
        fit: Fit,
        appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>,
        isCellDisplay: Boolean
    ): ValueOrMissing? {
        val missing = Missing(
            missingText
        )

        // Only the first module whose activation duration has applied effects is used; later
        // matching modules are ignored.
        val durationProperty = fit.modules.all
            .firstNotNullOfOrNull { module ->
                module
                    .activationDuration
                    .takeIf { it in appliedEffects.keys }
            }
            ?: return missing
        val damageMultiplierProperty = damageMultiplier(fit, appliedEffects.keys)
            ?: return missing

        val durationEffects = appliedEffects[durationProperty]
            ?: return missing
        // An empty effect list gives no duration change to invert, so it is reported as missing
        // rather than as zero change.
        if (durationEffects.isEmpty())
            return missing

        // A null cumulative magnitude yields no row at all (null), unlike the missing-property
        // cases above.
        val durationMagnitude = durationEffects
            .cumulativeMagnitude(false)
            ?.let { durationMagnitude ->
                if (durationEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
                    // ADD_PERCENT is turned into a multiplier, e.g. -10 becomes 0.9, so rate of
                    // fire becomes 1/0.9 ≈ 1.111.
                    1 + durationMagnitude / 100.0
                else
                    durationMagnitude
            }
            ?: return null

        // inverse for rate of fire
        val rofMagnitude = 1 / durationMagnitude

        // Damage multiplier effects are optional
        val damageMultiplierEffects = appliedEffects[damageMultiplierProperty].orEmpty()
        val damageMultiplierMagnitude = damageMultiplierEffects
            .let { damageEffects ->
                if (damageEffects.isEmpty())
                    // With no damage effects the multiplier is 1.0, so only the rate-of-fire
                    // change counts.
                    1.0
                else
                    damageEffects.cumulativeMagnitude(false) ?: return null
            }
            .let { damageMagnitude ->
                if (damageMultiplierEffects.operation() == AttributeModifier.Operation.ADD_PERCENT)
                    1 + damageMagnitude / 100.0
                else
                    damageMagnitude
            }

        // dps increase is rate of fire and damage per shot as a product
        // -1 to turn into a change from 1.0x
        val dpsMagnitudeIncrease = rofMagnitude * damageMultiplierMagnitude - 1
        // Example: duration 0.9x and damage 1.1x give 1.111 × 1.1 − 1 ≈ 0.222, a 22.2% DPS
        // increase.
        return Value(dpsMagnitudeIncrease.fractionText(isCellDisplay))

    }
}
