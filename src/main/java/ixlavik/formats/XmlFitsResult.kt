package ixlavik.formats

import ixlavik.storage.StoredFit

/**
 * The fits read from an XML file, the fits that could not be read, and the number of fittings in it.
 */
class XmlFitsResult(
    val fits: List<StoredFit>,
    val unsuccessful: List<UnloadedFit>,
    val totalFitsCount: Int,
)
