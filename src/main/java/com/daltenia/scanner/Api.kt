/*
 * Fetches JSON and audio files from the scanner server and turns the responses into Kotlin values.
 * Every request goes through open, which sets the timeouts and turns off caching. getText and
 * download throw on any non-2xx status and always disconnect. The suspend functions run the
 * blocking work on Dispatchers.IO, build URLs from Prefs and add a millisecond timestamp so each
 * request URL differs.
 */
package com.daltenia.scanner

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** HTTP helpers: listener status, code book, clip index, clip download. */
object Api {

    fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Both values are in milliseconds: 10 s to connect, 15 s between reads; an expired
            // timeout throws.
            connectTimeout = 10000; readTimeout = 15000
            useCaches = false
            setRequestProperty("User-Agent", "ScannerRadio/${BuildConfigHolder.version}")
            setRequestProperty("Cache-Control", "no-cache")
        }

    fun getText(url: String): String {
        val c = open(url)
        try {
            // A status outside 200..299, such as 404, throws IllegalStateException("HTTP 404")
            // before the body is read.
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Download a file to disk; returns bytes written. */
    suspend fun download(url: String, dest: File): Long = withContext(Dispatchers.IO) {
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            // The result of mkdirs is ignored, so a failure here only shows when the output stream
            // is opened.
            dest.parentFile?.mkdirs()
            // copyTo returns the number of bytes copied, which becomes the value of the try
            // expression and so the function's result.
            c.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
        } finally { c.disconnect() }
    }

    suspend fun clips(): List<Clip> = withContext(Dispatchers.IO) {
        val obj = JSONObject(getText("${Prefs.clipsUrl()}?t=${System.currentTimeMillis()}"))
        // A missing "clips" key gives an empty list, but an entry without "file" or "start" throws
        // JSONException.
        val arr = obj.optJSONArray("clips") ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing duration becomes 0.0.
            Clip(o.getString("file"), o.getLong("start"), o.optDouble("duration", 0.0))
        }.sortedByDescending { it.start }
    }

    /** Per-day listing: (day, clip count) pairs. */
    suspend fun days(): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        val url = "${Prefs.server.value.trimEnd('/')}/clips/days.json?t=${System.currentTimeMillis()}"
        val arr = JSONObject(getText(url)).optJSONArray("days") ?: JSONArray()
        (0 until arr.length()).map {
            // A missing count becomes 0, and days keep the server's order.
            val o = arr.getJSONObject(it); o.getString("day") to o.optInt("count")
        }
    }

    suspend fun dayClips(day: String): List<Clip> = withContext(Dispatchers.IO) {
        val url = "${Prefs.server.value.trimEnd('/')}/clips/days/$day.json?t=${System.currentTimeMillis()}"
        val arr = JSONObject(getText(url)).optJSONArray("clips") ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Clip(o.getString("file"), o.getLong("start"), o.optDouble("duration", 0.0))
        }.sortedByDescending { it.start }
    }

    /** The code book JSON from the server. */
    suspend fun codesJson(): String = withContext(Dispatchers.IO) {
        getText("${Prefs.server.value.trimEnd('/')}/codes.json?t=${System.currentTimeMillis()}")
    }

    /** Listener count of the stream.mp3 source from the Icecast status, less one; null if not found. */
    suspend fun listeners(): Int? = withContext(Dispatchers.IO) {
        // A response without "icestats" throws JSONException.
        val obj = JSONObject(getText(Prefs.statusUrl())).getJSONObject("icestats")
        val src = obj.opt("source")
        // Icecast sends a single source as an object and several as an array, so both are turned
        // into a list.
        val sources = when (src) {
            is JSONArray -> (0 until src.length()).map { src.getJSONObject(it) }
            is JSONObject -> listOf(src)
            else -> emptyList()
        }
        val main = sources.firstOrNull { it.optString("listenurl").contains("stream.mp3") }
        // For example, 3 listeners gives 2 and 0 gives 0. The result is null when no listenurl
        // contains "stream.mp3".
        main?.let { (it.optInt("listeners") - 1).coerceAtLeast(0) }
    }

}
