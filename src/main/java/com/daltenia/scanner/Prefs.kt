/*
 * Stores app settings in a private SharedPreferences file and exposes each one as an observable
 * StateFlow. Each Pref loads its stored value lazily into a MutableStateFlow on first use, and set
 * updates that flow before writing the key back. init must run before any Pref is read or written,
 * because the lazy load goes through the lateinit preferences handle. The URL helpers build
 * endpoint addresses from the server value.
 */
package com.daltenia.scanner

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Prefs {
    private lateinit var sp: SharedPreferences

    // The server URL is fixed.
    const val DEFAULT_SERVER = "https://stream.example"

    fun init(context: Context) {
        // After the first call this guard makes init do nothing, so the handle and the server pin
        // are set once per process.
        if (!this::sp.isInitialized) {
            // Taking the application context keeps a short-lived Activity passed in from being
            // held by this singleton.
            sp = context.applicationContext.getSharedPreferences("scanner", Context.MODE_PRIVATE)
            // Always pin to the fixed server.
            if (server.value != DEFAULT_SERVER) server.set(DEFAULT_SERVER)
        }
    }

    class Pref<T>(private val key: String, private val default: T) {
        /**
         * The stored value is read once, on first access, so later changes made to the file
         * outside set are not seen.
         */
        private val flow: MutableStateFlow<T> by lazy { MutableStateFlow(read()) }
        val state: StateFlow<T> get() = flow
        val value: T get() = flow.value

        /**
         * The runtime type of default picks the getter, so T must be Boolean, Int, Long or String;
         * any other type throws on first access.
         */
        @Suppress("UNCHECKED_CAST")
        private fun read(): T = when (default) {
            is Boolean -> sp.getBoolean(key, default) as T
            is Int -> sp.getInt(key, default) as T
            is Long -> sp.getLong(key, default) as T
            is String -> (sp.getString(key, default) ?: default) as T
            else -> throw IllegalStateException("unsupported pref type")
        }

        fun set(v: T) {
            // Collectors see the new value at once, and apply() then writes it to disk in the
            // background.
            flow.value = v
            sp.edit().apply {
                when (v) {
                    is Boolean -> putBoolean(key, v)
                    is Int -> putInt(key, v)
                    is Long -> putLong(key, v)
                    is String -> putString(key, v)
                }
            }.apply()
        }
    }

    val server = Pref("server", DEFAULT_SERVER)           // fixed; see init()
    val boostDb = Pref("boost_db", 0)
    val voiceEq = Pref("voice_eq", false)
    val autoPlayOnOpen = Pref("autoplay_open", false)
    val keepScreenOn = Pref("keep_screen_on", false)
    val pauseOnUnplug = Pref("pause_unplug", true)
    val theme = Pref("theme", 1)
    val autoNext = Pref("auto_next", true)
    val liveAfterClips = Pref("live_after_clips", true)
    val keepPlayingClosed = Pref("keep_playing_closed", false)
    val alertsOn = Pref("alerts_on", false)
    val alertSound = Pref("alert_sound", true)
    val alertVibrate = Pref("alert_vibrate", true)
    val alertsOnlyIdle = Pref("alerts_only_idle", true)
    /**
     * The 0L default makes this a Long preference; a plain 0 would select the Int getter and
     * setter.
     */
    val dataBytes = Pref("data_bytes", 0L)
    val codesJson = Pref("codes_json", "")

    fun streamUrl(): String = "${server.value.trimEnd('/')}/stream.mp3"
    fun clipsUrl(): String = "${server.value.trimEnd('/')}/clips/clips.json"
    fun clipUrl(file: String): String = "${server.value.trimEnd('/')}/clips/$file"
    fun statusUrl(): String = "${server.value.trimEnd('/')}/status-json.xsl"
}
