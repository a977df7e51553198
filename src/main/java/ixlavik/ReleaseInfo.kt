/*
 * Reads one release entry from a JSON object; each getter re-reads the object on access and throws
 * when its key is missing.
 */
package ixlavik

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class ReleaseInfo(
    private val json: JsonObject
) {
    val timestampSeconds get() = json["timestamp"]!!.jsonPrimitive.long
    val versionCode get() = json["versionCode"]!!.jsonPrimitive.int
    val versionName get() = json["versionName"]!!.jsonPrimitive.content
    val releaseNote get() = json["releaseNote"]!!.jsonPrimitive.content
    val infoUrl get() = json["infoUrl"]!!.jsonPrimitive.content

    /**
     * Cached on first access; seconds are scaled to milliseconds for the formatter, so 90 becomes
     * 90000.
     */
    val displayReleaseDate: String by lazy { IXLAVIK_RELEASE_DATE_FORMAT.format(timestampSeconds * 1000) }
}
