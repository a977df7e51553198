/*
 * Fetches a JSON releases document over HTTP and wraps it in IxlavikReleases, returning either
 * that value or an error message. The composable variant starts as null, runs the blocking fetch
 * on the IO dispatcher, and publishes the result as state once it finishes. releaseInfo picks one
 * entry by its type id.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

import ixlavik.utils.ValueOrError

val IXLAVIK_RELEASE_DATE_FORMAT: DateFormat = SimpleDateFormat.getDateInstance()

fun JsonObject.releaseInfo(type: ReleaseType): ReleaseInfo? {
    // Null when the key is absent; a present value that is not a JSON object makes jsonObject
    // throw.
    return this[type.id]?.jsonObject?.let(::ReleaseInfo)
}
fun loadLatestIxlavikReleases(): ValueOrError<IxlavikReleases, String> {
    val request = Request.Builder()
        .url(System.getProperty("ixlavik.releasesUrl", "https://app-updates.example/releases.json"))
        .build()


    return try {
        val okHttpClient = OkHttpClient.Builder().build()
        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body

        if (response.code != 200) {
            response.close()
            throw IOException("Response code ${response.code}")
        }

        if (responseBody == null) {
            response.close()
            throw IOException("Missing response body")
        }

        // A non-object top-level value fails the cast and, like any network or parse error, ends
        // in the failure branch.
        responseBody.string()
            .let(Json.Default::parseToJsonElement)
            .let { it as JsonObject }
            .let(::IxlavikReleases)
            .let { ValueOrError.success<IxlavikReleases, String>(it) }
    } catch (e: Exception) {
        ValueOrError.failure("Error retrieving latest version information:\n${e.message}")
    }
}

@Composable
fun loadLatestIxlavikReleasesAsState(): State<ValueOrError<IxlavikReleases, String>?> = produceState<ValueOrError<IxlavikReleases, String>?>(null) {
    value = withContext(Dispatchers.IO) { loadLatestIxlavikReleases() }
}
