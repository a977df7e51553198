/*
 * Starts a local releases server on port 0, so any free port is used, and points the
 * ixlavik.releasesUrl system property at it. It then checks that loading reads each release type's
 * entry, and fails once the server has stopped.
 */
package ixlavik.releases

import ixlavik.ReleaseType
import ixlavik.loadLatestIxlavikReleases
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import releases.startReleasesServer

class ReleasesTest {
    @Test
    fun `the release list is read by release type`() {
        val server = startReleasesServer(0)
        System.setProperty("ixlavik.releasesUrl", "http://127.0.0.1:${server.address.port}/releases.json")
        try {
            val releases = loadLatestIxlavikReleases().value
            assertEquals(6, releases[ReleaseType.Stable]!!.versionCode)
            assertEquals("1.7.0-beta01", releases[ReleaseType.Beta]!!.versionName)
        } finally {
            server.stop(0)
        }
        // The property still names the stopped server here, so the load must report failure rather
        // than throw.
        assertTrue(loadLatestIxlavikReleases().isFailure)
        System.clearProperty("ixlavik.releasesUrl")
    }
}
