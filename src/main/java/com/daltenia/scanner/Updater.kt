/*
 * Fetches a version manifest from the configured server, downloads the APK it names into the app
 * cache, confirms the file is signed like the running app, and hands it to the system installer.
 * check turns every failure into null, while download throws, so a missing manifest reads as no
 * update but a bad download surfaces as an error. install needs a file returned by download, and
 * the platform also requires the unknown-sources permission that canInstall reports and
 * openInstallPermission lets the user grant.
 */
package com.daltenia.scanner

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the server for a newer build, downloads the APK and hands it to the
 * system installer.
 */
object Updater {

    /** Installed build number, read from the package manager. */
    fun installedVersion(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val base = Prefs.server.value.trimEnd('/')
            // The current time in the query makes each URL distinct, so no intermediate cache
            // serves an old manifest; useCaches off covers the local cache.
            val con = URL("$base/app-version.json?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            con.connectTimeout = 10_000
            con.readTimeout = 10_000
            con.useCaches = false
            val json = try {
                con.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnecting in finally releases the connection even when reading throws; that
                // exception still reaches the outer catch.
                con.disconnect()
            }
            val j = JSONObject(json)
            var url = j.optString("url", "/ScannerRadio.apk")
            if (!url.startsWith("http")) url = "$base$url"
            // latest is required: if it is missing, getLong throws and check returns null. minimum
            // defaults to 0, and name and notes default to empty strings.
            UpdateInfo(
                latest = j.getLong("latest"),
                minimum = j.optLong("minimum", 0),
                name = j.optString("name"),
                url = url,
                notes = j.optString("notes"),
            )
        } catch (_: Exception) {
            null // unreachable / no server / bad JSON → silently no update
        }
    }

    /** Streams the APK to cache/updates, reporting 0..1 progress. */
    suspend fun download(
        ctx: Context,
        info: UpdateInfo,
        progress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The name comes from latest, so downloading the same version again overwrites the same
        // file.
        val out = File(ctx.cacheDir, "updates/ScannerRadio-${info.latest}.apk")
        out.parentFile?.mkdirs()
        val con = URL(info.url + "?t=" + System.currentTimeMillis())
            .openConnection() as HttpURLConnection
        con.connectTimeout = 15_000
        con.readTimeout = 30_000
        con.setRequestProperty("User-Agent", "ScannerRadio/${BuildConfigHolder.version} updater")
        try {
            // Any non-2xx status fails with IllegalStateException before the body is read.
            if (con.responseCode !in 200..299) error("HTTP ${con.responseCode}")
            // contentLengthLong is -1 when the server gives no length; in that case no progress is
            // reported and the completeness check is skipped.
            val total = con.contentLengthLong
            var done = 0L
            con.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // For example, with total 1,000,000, the first 65,536-byte read reports
                        // about 0.066.
                        if (total > 0) progress(done.toFloat() / total)
                    }
                }
            }
            // A body that differs from the announced length fails here.
            if (total > 0 && done != total) error("incomplete download")
            if (!signedLikeInstalled(ctx, out)) {
                // The rejected file is removed so it cannot be installed later from the cache.
                out.delete()
                error("package signature mismatch")
            }
            out
        } finally {
            con.disconnect()
        }
    }

    private fun signedLikeInstalled(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return false
        // An archive for a different package is rejected even if its signers match.
        if (archive.packageName != ctx.packageName) return false
        val signers = archive.signingInfo?.apkContentsSigners ?: return false
        // Every signer must be a certificate the installed package already holds; an empty signer
        // list is rejected.
        return signers.isNotEmpty() && signers.all {
            pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
        }
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun install(ctx: Context, apk: File) {
        // getUriForFile throws unless this authority has a FileProvider whose configured paths
        // cover cache/updates.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
