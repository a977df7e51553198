package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoredIxlavikReleasesSettings(
    @SerialName("notifyOnNewRelease")
    var notifyOnNewRelease: Boolean = true,
    @SerialName("upgradeLane")
    var upgradeLane: ReleaseType = Ixlavik.appReleaseType,
    @SerialName("latestReleaseVersionCode")
    var latestReleaseVersionCode: Map<String, Int> = emptyMap(),
    @SerialName("latestSkippedVersionCode")
    var latestSkippedVersionCode: Int = 0,
)
