/*
 * Renders a mutated module as three text lines: the base type, then the mutaplasmid name and the
 * attribute values, each indented.
 */
package ixlavik.formats

import eve.data.toDecimalWithSignificantDigitsAtMost

class EftMutationDescriptor(
    val baseTypeName: String,
    val mutaplasmidName: String,
    val attributeNamesAndValues: List<Pair<String, Double>>
) {

    override fun toString(): String {
        return buildString {
            append(baseTypeName).appendLine()
            append("  ").append(mutaplasmidName).appendLine()
            append("  ")
            // Each pair prints as its name followed by its value with at most five significant
            // digits, and pairs are joined with ", "; an empty list leaves only the indent on the
            // third line.
            append(attributeNamesAndValues.joinToString(", ") { (attrName, value) ->
                "$attrName ${value.toDecimalWithSignificantDigitsAtMost(5)}"
            })
        }
    }
}
