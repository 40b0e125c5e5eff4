package com.daltenia.scanner

import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** The jobs, each through MainActivity as the app starts it, against a server on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp") // tall enough that no screen needs scrolling
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val now = System.currentTimeMillis() / 1000
    private val clip = File("stubs/data/clip.mp4").readBytes()
    private val clips = listOf(now - 900, now - 300, now - 60).map { Clip("recording_$it.mp4", it, 3.0) }
    private val codes = """{"updated":"2026-12-01","note":"County codes","sections":[
        {"title":"Ten codes","items":[{"code":"10-4","meaning":"Acknowledged"}]},
        {"title":"Signals","items":[{"code":"Signal 30","meaning":"Deer struck"}]}]}"""

    @get:Rule(order = 0) val server = TestServer().apply {
        this["/clips/clips.json"] = clipsJson(clips)
        clips.forEach { routes["/clips/${it.file}"] = clip }
        this["/clips/days.json"] = """{"days":[{"day":"20261201","count":1}]}"""
        this["/clips/days/20261201.json"] = clipsJson(listOf(Clip("recording_1764590400.mp4", 1764590400, 4.0)))
        this["/status-json.xsl"] = """{"icestats":{"source":{"listenurl":"http://x/stream.mp3","listeners":3}}}"""
        this["/codes.json"] = codes
        this["/app-version.json"] = """{"latest":2,"minimum":1,"name":"1.1","url":"/ScannerRadio.apk","notes":"Faster"}"""
        this["/ScannerRadio.apk"] = "apk bytes"
    }
    @get:Rule(order = 1) val device = Device { server.url }
    // Effects resume on the main thread, as on a device, not on the thread that ends their I/O.
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private fun shows(text: String) = compose.onAllNodes(SemanticsMatcher("shows $text") {
        it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { t -> t.text == text }
    }, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // The screens' effects resume on Compose's test dispatcher, which runs on frames of its clock.
    private fun until(what: String, cond: () -> Boolean) = waitFor(what) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); cond() }
    private fun started(action: String): Intent {
        var found: Intent? = null
        until(action) { found = found ?: generateSequence { shadowOf(device.app).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }
    private fun newestClipMenu(item: String) {
        click("History")
        until("clips") { shows(Fmt.time(clips[2].start)) }
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        click(item)
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun playlist() = (0 until device.player.mediaItemCount).map { device.player.getMediaItemAt(it).mediaId }

    private fun screen() = compose.runOnUiThread { compose.activity.screen() }
    private fun backgroundIsDark() = screen().let { Color.luminance(it.getPixel(4, it.height / 2)) < 0.5f }

    @Test
    fun opensOnLiveWithFourTabsInTheTheme() {
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].last().text }
        assertEquals(listOf("Live", "History", "Codes", "Settings"), tabs)
        assertTrue(shows("Play live"))
        Prefs.theme.set(2)
        until("light") { !backgroundIsDark() }
        Prefs.theme.set(1)
        until("dark") { backgroundIsDark() }
    }

    @Test
    fun livePlaysAndStopsWithTheListenerCount() {
        until("listeners") { shows("2 listening") }
        click("Play live")
        until("live") { device.player.currentMediaItem?.mediaId == LIVE_ID && device.player.playWhenReady && shows("Stop") }
        click("Stop")
        until("stopped") { !device.player.playWhenReady && shows("Stopped") }
    }

    @Test
    fun passedSleepDeadlinePauses() {
        click("Play live")
        until("live") { device.player.playWhenReady }
        click("15 min")
        until("timer") { shows("Sleep in 15 min") }
        PlayerState.sleepAt.value = System.currentTimeMillis() - 1
        until("paused") { !device.player.playWhenReady && PlayerState.sleepAt.value == 0L && shows("Sleep timer off") }
    }

    @Test
    fun historyListsClipsNewestFirstAndPlaysWithNewerQueued() {
        Prefs.autoNext.set(true)
        click("History")
        until("clips") { shows(Fmt.time(clips[0].start)) }
        until("badge") { shows("3") }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(clips.reversed().map { Fmt.time(it.start) }, texts.filter { t -> clips.any { Fmt.time(it.start) == t } })
        compose.onAllNodesWithContentDescription("Play")[1].performClick()
        until("queue") { playlist() == clips.drop(1).map { CLIP_PREFIX + it.file } && device.player.playWhenReady }
        until("badge") { shows("2") && !shows("3") }
    }

    @Test
    fun aDayListsItsClips() {
        click("History")
        until("days") { shows("By day") }
        click(Fmt.dayLabel("20261201"))
        until("day clips") { shows(Fmt.time(1764590400)) }
        click("← Back")
        until("past hour") { shows("Past hour") }
    }

    @Test
    fun saveWritesTheClipToDownloads() {
        newestClipMenu("Save to device…")
        until("saved") { shows("Saved to Downloads") }
        val resolver = device.app.contentResolver
        val name = "aim-mk-" + clips[2].file.removePrefix("recording_")
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val rows = resolver.query(downloads, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) to c.getLong(0) else null }.toList() }
        val uri = ContentUris.withAppendedId(downloads, rows.single { it.first == name }.second)
        assertArrayEquals(clip, resolver.openInputStream(uri)!!.use { it.readBytes() })

        server.routes.remove("/clips/${clips[2].file}")
        newestClipMenu("Save to device…")
        until("failure") { shows("Save failed: HTTP 404") }
    }

    @Test
    fun shareOpensTheShareSheetWithAFileProviderUri() {
        newestClipMenu("Share…")
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.daltenia.scanner.files", uri.authority)
        assertArrayEquals(clip, device.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun codesShowFilterAndKeepTheCacheOffline() {
        click("Codes")
        until("book") { shows("Benton County, TN") && shows("10-4") }
        assertTrue(shows("Updated 2026-12-01"))
        compose.onNodeWithText("Filter by code or name").performTextInput("deer")
        until("filtered") { shows("Signal 30") && !shows("10-4") && !shows("Ten codes") }
        server.routes.remove("/codes.json")
        compose.onNodeWithContentDescription("Refresh codes").performClick()
        until("offline") { shows("Benton County, TN · offline copy") && shows("Signal 30") }
        assertEquals(codes, Prefs.codesJson.value)
    }

    @Test
    fun settingsSwitchSetsItsPrefAndAlertsStartTheService() {
        Prefs.alertsOn.set(false)
        while (shadowOf(device.app).nextStartedService != null) continue
        click("Settings")
        click("Alerts for new transmissions")
        until("alerts on") { Prefs.alertsOn.value }
        assertEquals(AlertService::class.java.name, shadowOf(device.app).nextStartedService.component!!.className)
    }

    @Test
    @Config(shadows = [SignedLikeInstalled::class])
    fun updateBannerDownloadsAndInstallsOrLater() {
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        val pm = shadowOf(device.app.packageManager)
        pm.getInternalMutablePackageInfo(device.app.packageName).signingInfo = signer
        val apk = File(device.app.cacheDir, "updates/ScannerRadio-2.apk")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = device.app.packageName; signingInfo = signer })

        until("banner") { shows("Version 1.1 is available") }
        click("Update")
        until("dialog") { shows("Faster") }
        click("Download")
        started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        assertEquals("apk bytes", apk.readText())
        pm.setCanRequestPackageInstalls(true)
        click("Install")
        val install = started(Intent.ACTION_VIEW)
        assertEquals("com.daltenia.scanner.files", install.data!!.authority)
        click("Not now")
        click("Later")
        until("banner gone") { !shows("Version 1.1 is available") }
    }
}

/** Stands in for the device's signature check, which Robolectric can't do: the installed package's signers. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedLikeInstalled : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo!!.apkContentsSigners
            .any { it.toByteArray().contentEquals(certificate) }
}
