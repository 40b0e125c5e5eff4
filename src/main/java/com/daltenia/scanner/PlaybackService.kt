/*
 * Runs an ExoPlayer behind a media session so that controllers can play either the live stream or
 * a queue of recorded clips in the background. A single player listener steers recovery: on the
 * live item, an error or an end schedules a backoff reconnect on the main handler, while on a clip
 * an end can fetch newer clips or fall back to live, and an error skips to the next item. Each new
 * audio session rebuilds the loudness and equalizer effects, and pref flows keep them current.
 * Network bytes counted on loader threads collect in an atomic counter, which a coroutine adds to
 * Prefs every 10 s, with a final flush in onDestroy.
 */
package com.daltenia.scanner

import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Media ids: the live stream, and the prefix that marks a clip.
const val LIVE_ID = "live"
/**
 * Clip media ids are this prefix plus the clip file name; continueAfterClips strips it off again
 * to compare file names.
 */
const val CLIP_PREFIX = "clip:"

class PlaybackService : MediaSessionService() {

    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    private var loudness: LoudnessEnhancer? = null
    private var eq: Equalizer? = null
    /**
     * Hosts the pref collectors, the sleep timer, the usage flush and the clip fetch; cancelling
     * it in onDestroy ends all of them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Live stream backoff reconnect.
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts reconnect attempts since the last STATE_READY or pause, and sets the exponent of the
     * backoff.
     */
    private var retryCount = 0

    // Data usage: background-thread byte counter flushed to Prefs on main.
    private val pendingBytes = AtomicLong()
    /**
     * Transfer callbacks arrive on loader threads, so the count goes into an AtomicLong; only
     * network transfers are counted.
     */
    private val byteCounter = object : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {
            if (isNetwork) pendingBytes.addAndGet(bytes.toLong())
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)

        // Every HTTP load the player makes goes through this factory, so byteCounter sees all of
        // the stream and clip traffic.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("ScannerRadio/${BuildConfigHolder.version}")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
            .setTransferListener(byteCounter)

        // The argument is the minimum loadable retry count, so a failing load is retried at least
        // 6 times before onPlayerError sees it.
        val mediaSourceFactory = DefaultMediaSourceFactory(http)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))

        // The noisy-audio flag starts from the pref and is then kept in sync by a collector below;
        // WAKE_MODE_NETWORK holds CPU and Wi-Fi locks while playing.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true // handle audio focus
            )
            .setHandleAudioBecomingNoisy(Prefs.pauseOnUnplug.value)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // A pause cancels any queued reconnect, so a pending retry cannot restart audio,
                // and it resets the backoff to 1 s.
                if (!playWhenReady) {
                    main.removeCallbacksAndMessages(RECONNECT)
                    PlayerState.reconnecting.value = false
                    retryCount = 0
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) = updateLiveFlag()
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = updateLiveFlag()
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    retryCount = 0
                    PlayerState.reconnecting.value = false
                }
                // Only an end reached while play is requested counts; for live this means the
                // connection dropped.
                if (state == Player.STATE_ENDED && player.playWhenReady) {
                    if (isLive()) scheduleReconnect()
                    else if (Prefs.autoNext.value && Prefs.liveAfterClips.value) continueAfterClips()
                }
                updateLiveFlag()
            }
            override fun onPlayerError(error: PlaybackException) {
                if (isLive()) scheduleReconnect()
                else if (player.hasNextMediaItem()) {
                    // Skip the clip that failed and go on with the next one.
                    player.seekToNextMediaItem()
                    // An error leaves the player idle, so prepare is needed before play resumes.
                    player.prepare(); player.play()
                }
            }
            override fun onAudioSessionIdChanged(audioSessionId: Int) = rebuildEffects()
        })

        // Items added by controllers may lack a playable URI; restore it from the
        // request metadata or, for live, from the stream URL.
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> {
                    // URI priority: request metadata, then the current stream URL for the live id,
                    // then the item's own URI; liveItem and clipItem put the URI in request
                    // metadata so it survives the trip from a controller.
                    val fixed = mediaItems.map { item ->
                        val uri = item.requestMetadata.mediaUri
                            ?: if (item.mediaId == LIVE_ID) Uri.parse(Prefs.streamUrl())
                            else item.localConfiguration?.uri
                        item.buildUpon().setUri(uri).build()
                    }
                    return Futures.immediateFuture(fixed.toMutableList())
                }
            })
            .build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply {
                setSmallIcon(R.drawable.ic_notify)
            }
        )

        // Reapply effects when boost/EQ prefs change.
        scope.launch {
            // Emits once both flows have values and again on any change; effects that are still
            // null make applyEffects do nothing.
            combine(Prefs.boostDb.state, Prefs.voiceEq.state) { _, _ -> }
                .collect { applyEffects() }
        }
        // Follow the pause-on-unplug pref.
        scope.launch { Prefs.pauseOnUnplug.state.collect { player.setHandleAudioBecomingNoisy(it) } }
        // Sleep timer.
        scope.launch {
            // Polls every second, so the pause lands up to about 1 s after the deadline; resetting
            // to 0 makes it fire once.
            while (true) {
                val at = PlayerState.sleepAt.value
                if (at != 0L && System.currentTimeMillis() >= at) {
                    player.pause()
                    PlayerState.sleepAt.value = 0L
                }
                delay(1_000)
            }
        }
        // Flush data usage every 10 s.
        scope.launch {
            delay(10_000)
            while (true) {
                // getAndSet(0) takes and clears in one step, so bytes added meanwhile wait for the
                // next flush instead of being lost.
                val n = pendingBytes.getAndSet(0)
                if (n > 0) Prefs.dataBytes.set(Prefs.dataBytes.value + n)
                delay(10_000)
            }
        }
    }

    private fun isLive() = player.currentMediaItem?.mediaId == LIVE_ID

    private fun updateLiveFlag() {
        // Stays true while buffering or reconnecting, since only the item and the play request are
        // checked.
        PlayerState.playingLive.value = isLive() && player.playWhenReady
    }

    private fun scheduleReconnect() {
        PlayerState.reconnecting.value = true
        // 1000 shifted left by min(retryCount, 4) gives 1, 2, 4, 8 and then 16 s, capped to 15 s,
        // so retries 0 to 4 wait 1, 2, 4, 8, 15 s and stay at 15 s after that.
        val backoff = (1_000L shl retryCount.coerceAtMost(4)).coerceAtMost(15_000L)
        retryCount++
        main.removeCallbacksAndMessages(RECONNECT)
        main.postDelayed({
            // Checked again when it fires, since the user may have paused or left live; liveItem()
            // rereads the stream URL.
            if (isLive() && player.playWhenReady) {
                player.setMediaItem(liveItem())
                player.prepare(); player.play()
            }
        }, RECONNECT, backoff)
    }

    /** Queue clips newer than the one that just finished, or live if there are none. */
    private fun continueAfterClips() {
        // With no current item there is nothing to compare, so nothing is queued; file names are
        // compared as strings and results are ordered by start.
        val lastFile = player.currentMediaItem?.mediaId?.removePrefix(CLIP_PREFIX) ?: return
        scope.launch {
            // A failed fetch counts as no newer clips, which falls through to live.
            val newer = try {
                Api.clips().filter { it.file > lastFile }.sortedBy { it.start }
            } catch (_: Exception) {
                emptyList()
            }
            // The fetch suspends, so the user may have paused meanwhile; then the queue is left as
            // is.
            if (!player.playWhenReady) return@launch
            if (newer.isNotEmpty()) player.setMediaItems(newer.map { clipItem(it) })
            else player.setMediaItem(liveItem())
            player.prepare(); player.play()
        }
    }

    /**
     * Effects are bound to one audio session id, so old ones are released first; id 0 means no
     * session yet, and a failed constructor leaves its field null.
     */
    private fun rebuildEffects() {
        loudness?.release(); loudness = null
        eq?.release(); eq = null
        val sid = player.audioSessionId
        if (sid == 0) return
        try { loudness = LoudnessEnhancer(sid) } catch (_: Exception) {}
        try { eq = Equalizer(0, sid) } catch (_: Exception) {}
        applyEffects()
    }

    fun applyEffects() {
        loudness?.let {
            val db = Prefs.boostDb.value
            try {
                // The gain is in millibels, so 6 dB becomes 600; the enhancer is on only for a
                // boost above 0.
                it.setTargetGain(db * 100)
                it.enabled = db > 0
            } catch (_: Exception) {}
        }
        eq?.let { e ->
            try {
                val on = Prefs.voiceEq.value
                if (on) {
                    // Cut below 250 Hz and above 3.5 kHz, dip 250-600 Hz, boost 0.6-3.5 kHz.
                    val range = e.bandLevelRange
                    val lo = range[0].toInt(); val hi = range[1].toInt()
                    for (b in 0 until e.numberOfBands) {
                        // Center frequencies are in milliHertz; a band at 1,000,000 mHz is 1000 Hz
                        // and gets +500 mB, then clamped to the device range.
                        val c = (e.getCenterFreq(b.toShort()) / 1000)
                        val mb = when {
                            c < 250 -> -1200
                            c < 600 -> -300
                            c in 600..3500 -> 500
                            else -> -900
                        }
                        e.setBandLevel(b.toShort(), mb.coerceIn(lo, hi).toShort())
                    }
                }
                // When turned off the band levels are left as they were and only the effect is
                // disabled.
                e.enabled = on
            } catch (_: Exception) {}
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The service stays only if the pref allows it and items are queued with play requested;
        // otherwise playback is cleared and the service stops.
        val keepAlive = Prefs.keepPlayingClosed.value &&
            (player.playWhenReady && player.mediaItemCount > 0)
        if (!keepAlive) {
            player.stop(); player.clearMediaItems(); stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        main.removeCallbacksAndMessages(null)
        // Adds the bytes counted since the last 10 s flush; the scope is cancelled first, so the
        // loop no longer flushes.
        Prefs.dataBytes.set(Prefs.dataBytes.value + pendingBytes.getAndSet(0))
        PlayerState.playingLive.value = false
        loudness?.release(); eq?.release()
        // The player is released together with the session, and only when a session exists.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    companion object {
        /**
         * A unique object used as the handler token, so removing RECONNECT messages leaves other
         * posts alone.
         */
        private val RECONNECT = Any()

        /**
         * Reads the stream URL on each call, so a reconnect picks up a changed URL.
         */
        fun liveItem(): MediaItem {
            val uri = Uri.parse(Prefs.streamUrl())
            return MediaItem.Builder()
                .setMediaId(LIVE_ID)
                .setUri(uri)
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()
                )
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("Scanner Radio").setArtist("Live")
                        .setIsPlayable(true).build()
                )
                .build()
        }

        /**
         * Builds the media id from the file name, which continueAfterClips later reads back.
         */
        fun clipItem(clip: Clip): MediaItem {
            val uri = Uri.parse(Prefs.clipUrl(clip.file))
            return MediaItem.Builder()
                .setMediaId(CLIP_PREFIX + clip.file)
                .setUri(uri)
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()
                )
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("Recording ${Fmt.time(clip.start)}")
                        .setArtist("Scanner Radio · past hour")
                        .setIsPlayable(true).build()
                )
                .build()
        }
    }
}
