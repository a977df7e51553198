/*
 * Resolves stored extra module attribute ids to their reader functions, and collects the
 * attributes a module needs saved; reading looks readers up by id, writing builds the list from
 * the module.
 */
package ixlavik.storage

import java.io.DataInput

import ixlavik.fitting.Module
import ixlavik.utils.addNotNull

internal object ExtraAttributes {
    const val SPOOLUP_CYCLES: Int = 1

    private val MODULE_READ_FUNCTION_BY_ID: Map<Int, (input: DataInput, formatVersion: Int) -> ExtraAttribute<Module>> =
        mapOf(
            SPOOLUP_CYCLES to SpoolupCyclesExtraAttribute::read,
        )

    fun readerForModuleById(id: Int): (input: DataInput, formatVersion: Int) -> ExtraAttribute<Module> {
        // An id with no registered reader means the stored fit cannot be parsed, so it fails as
        // corrupt.
        return ( MODULE_READ_FUNCTION_BY_ID[id] ?: throw CorruptStoredFit("Unknown extra module attribute id: $id") )
    }

    fun forModule(module: Module): List<ExtraAttribute<Module>> = buildList {
        addNotNull( SpoolupCyclesExtraAttribute.forModule(module) )
    }
}
