package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteStructureRepairer
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object TriageRemoteStructureRepairAmount {

    // The first structure repair amount of a remote structure repairer on the fit that is among the affected properties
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
                ::isRemoteStructureRepairer,
                Module::structureHpRepaired
            )
        }
    }
}
