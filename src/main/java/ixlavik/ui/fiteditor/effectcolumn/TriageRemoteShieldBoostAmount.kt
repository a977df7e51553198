package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object TriageRemoteShieldBoostAmount {

    // The first shield boost amount of a remote shield booster on the fit that is among the affected properties
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // The with block supplies the scope that anyAffectedModuleProperty resolves in. The result
        // is nullable, so callers must handle a fit with no matching property.
        return with(CommonEffectSources) {
            fit.anyAffectedModuleProperty(
                affectedProperties,
                ::isRemoteShieldBoosterInclAncillary,
                Module::shieldHpBoosted
            )
        }
    }
}
