package com.daltenia.scanner

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // The media controller connected to PlaybackService, shared with the Compose UI.
    private val controller = MutableStateFlow<MediaController?>(null)
    // A clip to play on open, from a PLAY_CLIP intent.
    private val pendingClip = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything below reads Prefs, including the flows collected later.
        Prefs.init(this)
        // Publish the app version.
        BuildConfigHolder.version =
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        AlertService.createChannels(this)

        // Always dark system bars regardless of the app theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK),
        )
        // Runs before onStart, so pendingClip is already set when the auto-play check reads it.
        handleIntent(intent)

        // Keep the screen on while the setting is enabled, applying changes live.
        lifecycleScope.launch {
            // Collection pauses while stopped and restarts on start; the StateFlow re-emits its
            // current value, so the flag matches the setting on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Prefs.keepScreenOn.state.collect { keepOn ->
                    if (keepOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        AlertService.sync(this)

        setContent {
            // Theme: 1 forces dark, 2 forces light, anything else follows the system.
            val mode by Prefs.theme.state.collectAsStateWithLifecycle()
            val dark = when (mode) {
                1 -> true
                2 -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) DarkColors else LightColors) {
                App(
                    controller = controller.collectAsStateWithLifecycle().value,
                    pendingClip = pendingClip,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleScope.launch {
            val token = SessionToken(
                this@MainActivity,
                ComponentName(this@MainActivity, PlaybackService::class.java),
            )
            // A fresh controller on every start, since onStop releases the previous one.
            val mc = MediaController.Builder(this@MainActivity, token)
                .buildAsync()
                .await()
            // A stop during the build has run already: release this late one, and any earlier one it replaces.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { mc.release(); return@launch }
            controller.value?.release()
            controller.value = mc
            // Auto-play live on open when enabled, unless we are resuming or replaying a clip.
            if (Prefs.autoPlayOnOpen.value && !mc.playWhenReady && pendingClip.value == null) {
                playLive(mc)
            }
        }
    }

    override fun onStop() {
        // Closing the app stops playback, unless the user opted to keep playing.
        if (isFinishing && !Prefs.keepPlayingClosed.value) {
            // Stop and clear must come before release below, as a released controller no longer
            // sends commands.
            controller.value?.apply { stop(); clearMediaItems() }
        }
        // Released on every stop, not only when finishing. Setting null lets the UI drop the stale
        // controller until onStart builds a new one.
        controller.value?.release()
        controller.value = null
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        if (i?.action == ACTION_PLAY_CLIP) {
            // A missing extra stores null, which leaves auto-play free to start live.
            pendingClip.value = i.getStringExtra(EXTRA_CLIP)
        }
    }

    companion object {
        const val ACTION_PLAY_CLIP = "com.daltenia.scanner.PLAY_CLIP"
        const val EXTRA_CLIP = "clip"
    }
}
