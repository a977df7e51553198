package ixlavik.ui.fiteditor

import eve.data.ChargeType

class ChargeGrouping(val entries: List<Entry>) {
    constructor(vararg entries: Entry): this(entries.toList())

    /**
     * Sealed so the when in flatten() covers every kind of entry.
     */
    sealed interface Entry {}
    class Section(val title: String, val charges: List<ChargeType>): Entry {
        override fun toString(): String {
            return "Section(title='$title')"
        }
    }
    class SingleCharge(val charge: ChargeType?): Entry {
        override fun toString(): String {
            return "Charge(charge=$charge)"
        }
    }

    /**
     * Keeps entry order; a Section contributes all its charges in place, and a SingleCharge with a
     * null charge yields a null element, so the result may contain nulls.
     */
    fun flatten(): List<ChargeType?> {
        val result = mutableListOf<ChargeType?>()
        for(entry in entries) {
            when(entry) {
                is Section -> result.addAll(entry.charges)
                is SingleCharge -> result.add(entry.charge)
            }
        }
        return result
    }

    companion object {
        /**
         * Each charge becomes its own SingleCharge, so flatten() returns the same list in the same
         * order.
         */
        fun flat(charges: List<ChargeType>) = ChargeGrouping(charges.map { SingleCharge(it) })
    }
}
