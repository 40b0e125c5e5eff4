/*
 * Runs a foreground service that polls the clip list while the alerts preference is on and posts a
 * notification for each newly started clip. sync starts or stops the service to match the toggle.
 * onCreate creates the channels, goes foreground with a persistent minimum-priority notice, and
 * then launches watch on the service scope. watch keeps the watermark in a local variable and
 * calls alert for each new clip. onDestroy cancels the scope, which ends the loop.
 */
package com.daltenia.scanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background watcher. While alerts are enabled a small foreground service stays
 * alive; every [POLL_MS] it pulls the clip list and posts a heads-up notification
 * for any clip that started after the last recorded watermark (the first poll only
 * records the watermark).
 */
class AlertService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * SupervisorJob keeps the scope alive if a child fails; only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        createChannels(this)

        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CH_WATCH)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Watching for transmissions")
            .setContentText("You'll get an alert when someone talks.")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // Going foreground in onCreate satisfies the startForegroundService call in sync, which
        // requires startForeground soon after the service starts.
        ServiceCompat.startForeground(this, ID_WATCH, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        scope.launch { watch() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate has already gone foreground, so a start while alerts are off still stops
        // cleanly here; START_STICKY asks the system to recreate the service if it is killed.
        if (!Prefs.alertsOn.value) stopSelf()
        return START_STICKY
    }

    private suspend fun watch() {
        // Negative until we've taken a snapshot — the first poll only records the watermark.
        var seen = -1L
        while (scope.isActive) {
            try {
                val clips = Api.clips()
                // An empty list gives 0, so if the first poll finds no clips, every later clip
                // counts as new.
                val newest = clips.maxOfOrNull { it.start } ?: 0L
                val prev = seen
                if (prev < 0L) {
                    seen = newest
                } else {
                    // Example: seen 100 and clip starts 90, 120 and 110 give fresh [110, 120],
                    // alerted oldest first, and seen becomes 120.
                    val fresh = clips.filter { it.start > prev }.sortedBy { it.start }
                    if (fresh.isNotEmpty()) {
                        seen = newest
                        // The watermark has already advanced, so clips skipped during live
                        // playback are never alerted later.
                        val skip = Prefs.alertsOnlyIdle.value && PlayerState.playingLive.value
                        if (!skip) fresh.forEach { alert(it) }
                    }
                }
            } catch (_: Exception) { /* offline / blip — try again next tick */ }
            // The delay also runs after a failure; a failed poll leaves seen unchanged, so new
            // clips are caught next tick.
            delay(POLL_MS)
        }
    }

    /**
     * clip.start serves as both the request code and the notification id, so each clip keeps its
     * own notification and tap target.
     */
    private fun alert(clip: Clip) {
        // Deep-link into MainActivity to play this clip.
        val tap = PendingIntent.getActivity(
            this, clip.start.toInt(),
            Intent(this, MainActivity::class.java)
                .setAction(MainActivity.ACTION_PLAY_CLIP)
                .putExtra(MainActivity.EXTRA_CLIP, clip.file)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Sound is a channel setting, so the preference works by choosing the channel; the quiet
        // channel has no sound.
        val channel = if (Prefs.alertSound.value) CH_ALERT else CH_ALERT_QUIET
        val notif = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("New transmission")
            .setContentText("${Fmt.time(clip.start)} · ${Fmt.duration(clip.duration)} — tap to play")
            .setContentIntent(tap)
            .addAction(0, "Play", tap)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        getSystemService(NotificationManager::class.java).notify(clip.start.toInt(), notif)

        // Both alert channels disable vibration, so this pattern is the only buzz: 0 ms wait, 250
        // ms on, 120 ms off, 250 ms on, with no repeat.
        if (Prefs.alertVibrate.value) {
            getSystemService(Vibrator::class.java)?.let { vib ->
                vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 250, 120, 250), -1))
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ID_WATCH = 1001
        private const val POLL_MS = 15_000L

        const val CH_WATCH = "watch"
        const val CH_ALERT = "alerts"
        const val CH_ALERT_QUIET = "alerts_quiet"

        /**
         * This runs on every onCreate; recreating an existing channel keeps the user's importance
         * and sound settings.
         */
        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_WATCH, "Watching for transmissions", NotificationManager.IMPORTANCE_MIN),
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERT, "Transmission alerts", NotificationManager.IMPORTANCE_HIGH)
                    .apply { enableVibration(false) }, // we vibrate ourselves, with our own pattern
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERT_QUIET, "Transmission alerts (silent)", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { setSound(null, null); enableVibration(false) },
            )
        }

        /** Start or stop the service to match the current alerts toggle. */
        fun sync(ctx: Context) {
            val intent = Intent(ctx, AlertService::class.java)
            // Stopping leads to onDestroy, which cancels the loop; if the service is already
            // running, starting it again skips onCreate.
            if (Prefs.alertsOn.value) ContextCompat.startForegroundService(ctx, intent) else ctx.stopService(intent)
        }
    }
}
