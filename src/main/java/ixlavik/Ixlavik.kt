package ixlavik

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Information about this build of the application.
 */
object Ixlavik {
    /**
     * Under the lane rule, a Stable build offers only stable releases.
     */
    val appReleaseType = ReleaseType.Stable

    /**
     * The version code of this build ("1.6.0-cc25-dev01"), compared with the releases' version codes.
     */
    const val versionCode = 5
}

/**
 * The release lanes, from the most stable; a lane also offers the releases of the lanes before it.
 */
@Serializable
enum class ReleaseType(val id: String, val displayName: String) {
    /**
     * Order matters: lanes go from most stable, and each lane offers the releases of the lanes
     * before it. Constants are serialized by name.
     */
    Stable("stable", "stable"),
    Beta("beta", "beta"),
}

/**
 * The latest release of each type, as listed by the releases server.
 */
class IxlavikReleases(private val json: JsonObject) {
    operator fun get(type: ReleaseType): ReleaseInfo? = json.releaseInfo(type)
}
