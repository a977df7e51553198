/*
 * Checks which release test settings offer as an upgrade, given the upgrade lane, the version
 * codes listed per release type and the skipped version code. The releases helper builds
 * IxlavikReleases from a JSON object keyed by release type name, in which only versionCode varies.
 */
package ixlavik.releases

import ixlavik.IxlavikReleases
import ixlavik.IxlavikSettings
import ixlavik.ReleaseType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class ReleaseChoiceTest {
    /**
     * Each pair becomes one JSON member, such as "stable": {...}; with no pairs the object is {}.
     */
    private fun releases(vararg codeByType: Pair<String, Int>) = IxlavikReleases(Json.parseToJsonElement(
        codeByType.joinToString(",", "{", "}") { (type, code) ->
            """"$type": {"timestamp": 0, "versionCode": $code, "versionName": "", "releaseNote": "", "infoUrl": ""}"""
        }
    ).jsonObject)

    @Test
    fun `the release offered is the newest on the upgrade lane`() {
        val settings = IxlavikSettings.forTest().ixlavikReleases
        settings.updateReleaseVersionCodes(releases("stable" to 5, "beta" to 7))
        assertEquals(ReleaseType.Stable to 5, settings.latestUpgradeableReleaseTypeAndVersionCode())
        settings.upgradeLane = ReleaseType.Beta
        assertEquals(ReleaseType.Beta to 7, settings.latestUpgradeableReleaseTypeAndVersionCode())
        // On the beta lane a stable release newer than the beta, 8 against 7, is the one offered.
        settings.updateReleaseVersionCodes(releases("stable" to 8, "beta" to 7))
        assertEquals(ReleaseType.Stable to 8, settings.latestUpgradeableReleaseTypeAndVersionCode())
        settings.latestSkippedVersionCode = 8
        // Resetting clears the skipped version code to 0.
        settings.resetLatestSkippedVersionCode()
        assertEquals(0, settings.latestSkippedVersionCode)
        settings.upgradeLane = ReleaseType.Stable
        settings.updateReleaseVersionCodes(releases("beta" to 9))
        // On the stable lane a listed beta is never offered, and with no stable listed the result
        // is null.
        assertNull(settings.latestUpgradeableReleaseTypeAndVersionCode())
    }
}
