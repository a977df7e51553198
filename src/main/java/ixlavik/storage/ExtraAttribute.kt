/*
 * An id-tagged attribute that writes itself out and applies to a target.
 */
package ixlavik.storage

import java.io.DataOutput
import ixlavik.fitting.FittingEngine

sealed interface ExtraAttribute<T> {
    val id: Int
    fun write(output: DataOutput)
    context(FittingEngine.ModificationScope)
    fun applyTo(target: T)
}
