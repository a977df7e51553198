/*
 * Saves and restores a module's spoolup cycle count as an extra attribute. The maximum is stored
 * as a sentinel, so it stays "maximum" rather than a fixed number. When applied, the attribute
 * sets the module's spoolup cycles through the fitting engine.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.SpoolupCycles

data class SpoolupCyclesExtraAttribute(private val cycles: SpoolupCycles) : ExtraAttribute<Module> {
    companion object {
        /**
         * This sentinel -1.0 means "maximum cycles" when read and written.
         */
        private const val MAX_COUNT = -1.0

        val MAX = SpoolupCyclesExtraAttribute(SpoolupCycles.Maximum)

        fun read(input: DataInput, formatVersion: Int): SpoolupCyclesExtraAttribute {
            // In formats before 7 the stored int is consumed to keep the stream aligned.
            val value: Double = if ( formatVersion < 7 ) {
                // Older formats stored an int that is ignored; the maximum is assumed
                input.readInt()
                MAX_COUNT
            } else {
                input.readDouble()
            }

            return SpoolupCyclesExtraAttribute(
                cycles = if ( value == MAX_COUNT ) SpoolupCycles.Maximum else SpoolupCycles.Number(value)
            )
        }

        fun forModule(module: Module): SpoolupCyclesExtraAttribute? {
            // If the module has no spoolup cycles or no max, no attribute is saved.
            val cyclesValue: Double = module.spoolupCycles?.value ?: return null
            val maxCycles: Double = ( module.maxSpoolupCycles ?: return null )

            return SpoolupCyclesExtraAttribute(
                cycles =
                    if ( cyclesValue == maxCycles )
                        SpoolupCycles.Maximum
                    else
                        SpoolupCycles.Number(cyclesValue)
            )
        }
    }

    override val id: Int
        get() = ExtraAttributes.SPOOLUP_CYCLES

    override fun write(output: DataOutput) {
        val value: Double = when (cycles) {
            is SpoolupCycles.Maximum -> MAX_COUNT
            is SpoolupCycles.Number -> cycles.value
        }
        output.writeDouble(value)
    }

    context(FittingEngine.ModificationScope)
    override fun applyTo(target: Module) {
        recomputePropertyValues()
        setSpoolupCycles(target, cycles.valueFor(target))
    }
}
