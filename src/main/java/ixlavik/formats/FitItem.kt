/*
 * One item read from a fit, with its kind and optional slot, quantity and mutation fields.
 */
package ixlavik.formats

data class FitItem(
    val kind: Kind,
    val type: String,
    val slot: String?,
    val quantity: Int?,
    val baseType: String?,
    val mutaplasmid: String?,
    val mutatedAttrs: String?
) {

    enum class Kind {
        Hardware,
        Implant,
        Booster
    }
}
