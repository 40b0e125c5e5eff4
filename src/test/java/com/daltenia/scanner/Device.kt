package com.daltenia.scanner

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The device's part of the app's start under Robolectric, before MainActivity starts: Prefs pointed
 * at [server], PlaybackService created and bound for the app's MediaController as the system would,
 * and MP3 and AAC decoders as a device has them, each turning its input into PCM silence.
 */
class Device(private val server: () -> String) : ExternalResource() {
    lateinit var service: ServiceController<PlaybackService>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val player: Player get() = service.get().sessions.single().player

    override fun before() {
        // FileProvider keeps its roots from the first app of the JVM; each test has its own folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        Prefs.init(app)
        Prefs.server.set(server())
        for ((mime, name) in listOf("audio/mpeg" to "stand-in.mp3.decoder", "audio/mp4a-latm" to "stand-in.aac.decoder")) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(mime, 44_100, 2)).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
                input.position(input.limit())
                repeat(minOf(4608, output.remaining())) { output.put(0) }
            })
        }
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, PlaybackService::class.java), service.get().onBind(bind),
        )
    }

    override fun after() {
        service.destroy()
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
    }
}

/** Runs the main looper for [ms] of its time, letting the app's other threads work alongside. */
fun runLooper(ms: Long) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(15)
}

/** Runs the main looper until [cond] holds, for at most a minute of its time. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(1200) { if (cond()) return; runLooper(50) }
    throw AssertionError("timed out waiting for $what")
}

/** The activity's window drawn into a bitmap, as the screen shows it. */
fun Activity.screen(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** The clip list as the server sends it. */
fun clipsJson(clips: List<Clip>) =
    clips.joinToString(",", "{\"clips\":[", "]}") { """{"file":"${it.file}","start":${it.start},"duration":${it.duration}}""" }

/** A plain HTTP server on a free port of this machine that answers each path from [routes], else 404. */
class TestServer : ExternalResource() {
    val routes = ConcurrentHashMap<String, ByteArray>()
    /** Each request's path with the main looper's clock at that moment. */
    val asked = CopyOnWriteArrayList<Pair<String, Long>>()
    private lateinit var http: HttpServer
    val url get() = "http://127.0.0.1:${http.address.port}"

    operator fun set(path: String, body: String) { routes[path] = body.toByteArray() }

    override fun before() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            asked += x.requestURI.path to SystemClock.uptimeMillis()
            val body = routes[x.requestURI.path]
            if (body == null) x.sendResponseHeaders(404, -1)
            else { x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body) }
            x.close()
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    override fun after() = http.stop(0)
}
