/*
 * Runs the background parts under Robolectric: AlertService polling the clip list and alerting,
 * MainActivity opening a clip from that alert, playback after the activity closes, the release of
 * a MediaController, and the live stream's reconnect waits. The rules start in order: the
 * TestServer first, then Device with a lambda that gives the server's url, then an empty Compose
 * rule for activities launched through ActivityScenario. The tests move the main looper on by
 * hand. They wait on the server's request log rather than on time, so each poll is counted by its
 * requests.
 */
package com.daltenia.scanner

import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The alert service, playback upkeep and the app's close, as the system drives them. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val now = System.currentTimeMillis() / 1000
    /**
     * Two clips: a 10-minute-old one that the server holds from the start, and a 30-second-old one
     * added later as the new clip.
     */
    private val old = Clip("recording_${now - 600}.mp4", now - 600, 3.0)
    private val fresh = Clip("recording_${now - 30}.mp4", now - 30, 3.0)

    @get:Rule(order = 0) val server = TestServer().apply { this["/clips/clips.json"] = clipsJson(listOf(old)) }
    @get:Rule(order = 1) val device = Device { server.url }
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private val notifications get() = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** AlertService's first poll, then a newer clip on the server and its second poll. */
    private fun alertServiceSeesANewClip() {
        Robolectric.buildService(AlertService::class.java).create()
        // The old clip is already on the server at the first poll, so it draws no alert, as the
        // assertion below checks.
        waitFor("first poll") { server.asked.any { it.first == "/clips/clips.json" } }
        runLooper(500)
        assertEquals(1, notifications.size) // only the service's own
        server["/clips/clips.json"] = clipsJson(listOf(old, fresh))
        // Moves main-looper time on 15 s so that the service's next poll comes due; the wait after
        // it then watches the request log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("second poll") { server.asked.count { it.first == "/clips/clips.json" } >= 2 }
        runLooper(500)
    }

    @Test
    fun alertForANewClipPlaysItWhenTapped() {
        // Alerts only when idle, with sound and vibration, and nothing playing live, so the new
        // clip must raise an alert.
        Prefs.alertsOnlyIdle.set(true); Prefs.alertSound.set(true); Prefs.alertVibrate.set(true)
        PlayerState.playingLive.value = false
        alertServiceSeesANewClip()
        val alert = notifications.single { it.channelId == AlertService.CH_ALERT }
        // In the vibrator pattern the first value is a delay, then buzz and pause alternate: 0 ms
        // wait, 250 ms buzz, 120 ms pause, 250 ms buzz.
        assertArrayEquals(longArrayOf(0, 250, 120, 250), shadowOf(device.app.getSystemService(Vibrator::class.java)).pattern)
        // The intent saved in the alert's PendingIntent is launched as is, so the activity gets
        // the same action and extra that a tap would give.
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity.ACTION_PLAY_CLIP, tap.action)
        assertEquals(fresh.file, tap.getStringExtra(MainActivity.EXTRA_CLIP))

        ActivityScenario.launch<MainActivity>(tap).use {
            waitFor("clip playing") { compose.waitForIdle(); device.player.currentMediaItem?.mediaId == CLIP_PREFIX + fresh.file }
            compose.onNodeWithText("Past hour").assertExists()
        }
    }

    @Test
    fun alertsSkippedWhileLiveAreNotPostedLater() {
        Prefs.alertsOnlyIdle.set(true)
        // Playing live at the poll that finds the new clip holds back its alert.
        PlayerState.playingLive.value = true
        alertServiceSeesANewClip()
        PlayerState.playingLive.value = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // After live stops, a third poll sees the same clip again, and a single notification shows
        // that the skipped clip is not alerted late.
        waitFor("third poll") { server.asked.count { it.first == "/clips/clips.json" } >= 3 }
        runLooper(500)
        assertEquals(1, notifications.size)
    }

    @Test
    fun closingStopsPlaybackUnlessKeptPlaying() {
        // Each pass starts live from the Play live button and closes the activity. The player is
        // then live with one item only when keepPlayingClosed is set.
        for (keep in listOf(false, true)) {
            Prefs.keepPlayingClosed.set(keep)
            ActivityScenario.launch(MainActivity::class.java).use {
                // The click is retried until it succeeds, since the button may not be there on the
                // first frames.
                waitFor("controller") { compose.waitForIdle(); runCatching { compose.onNodeWithText("Play live").performClick() }.isSuccess }
                waitFor("live") { device.player.playWhenReady }
            }
            runLooper(200)
            assertEquals(keep, device.player.playWhenReady && device.player.mediaItemCount == 1)
        }
    }

    @Test
    fun aControllerBuiltAcrossAStopIsReleased() {
        // stop() comes right after start(), before the looper has run, so whatever connection
        // start began finishes only after the stop.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().stop()
        waitFor("session") { device.service.get().sessions.isNotEmpty() }
        val session = device.service.get().sessions.single()
        // Counts the session's controllers other than the media notification's own, after 500 ms
        // of looper time, so that connects and releases have landed.
        val appControllers = { runLooper(500); session.connectedControllers.filterNot(session::isMediaNotificationController) }
        assertEquals(0, appControllers().size)
        // The sequence ends started, so exactly one app controller must be connected, and the stop
        // in between must leave no second one behind.
        activity.restart().stop().restart()
        assertEquals(1, appControllers().size)
        activity.stop()
        assertEquals(0, appControllers().size)
    }

    @Test
    fun liveReconnectsAfter1_2_4_8_15_15Seconds() {
        // A body that is not audio makes every stream request fail, so each play ends in a player
        // error and a retry.
        server["/stream.mp3"] = "not audio"
        val token = SessionToken(device.app, ComponentName(device.app, PlaybackService::class.java))
        val controller = MediaController.Builder(device.app, token).buildAsync()
        waitFor("controller") { controller.isDone }
        // Each request's time less the time of the error before it: the wait that the service chose.
        val errors = CopyOnWriteArrayList<Long>()
        device.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors += SystemClock.uptimeMillis() }
        })
        playLive(controller.get())
        val asked = { server.asked.filter { it.first == "/stream.mp3" }.map { it.second } }
        // Seven requests: the first play and six retries.
        waitFor("six reconnects") { asked().size >= 7 }
        assertTrue(PlayerState.reconnecting.value)
        // Each wait is rounded to whole seconds: an error at 10,000 ms and its retry at 14,000 ms
        // count as 4. The expected waits double from 1 s and then hold at 15 s.
        assertEquals(listOf(1, 2, 4, 8, 15, 15), asked().drop(1).zip(errors) { r, e -> ((r - e) / 1000.0).roundToInt() }.take(6))
    }
}
