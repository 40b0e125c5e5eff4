package com.daltenia.scanner

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.media3.session.MediaController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of a clip card in the history list: play button, date and meta line, and an overflow menu
 * with save and share actions.
 */
@Composable
private fun ColumnScope.ClipCardContent(
    controller: MediaController?, seen: MutableMap<String, Boolean?>, clip: Clip, playing: Boolean,
    clips: List<Clip>, autoNext: State<Boolean>, isNew: Boolean, scope: CoroutineScope,
    snack: SnackbarHostState, ctx: Context,
) {
    // Action row: [play] · [date + meta] · [menu].
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The button only reflects the playing flag passed in; the flag is not changed here, so it
        // must come from the caller's player state.
        FilledIconButton(onClick = { playClipAction(controller, seen, clip, playing, clips, autoNext) }, modifier = Modifier.size(46.dp), shape = CircleShape) {
            playIconContent(playing)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(Fmt.time(clip.start), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
            Text(
                Fmt.duration(clip.duration) + " · " + Fmt.ago(clip.start) + (if (isNew) " · new" else ""),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Menu open state is remembered per card, so opening one card's menu leaves the other
        // cards' menus closed.
        var menu by remember { mutableStateOf(false) }
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "More") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Save to device…") }, onClick = {
                    menu = false
                    scope.launch {
                        // removePrefix changes the name only when the prefix is present:
                        // "recording_a.mp4" becomes "aim-mk-a.mp4", while "b.mp4" becomes
                        // "aim-mk-b.mp4".
                        exportMp4ToDownloads(ctx, clip.file, "aim-mk-" + clip.file.removePrefix("recording_")).fold(
                            { snack.showSnackbar("Saved to Downloads") }, { snack.showSnackbar("Save failed: ${it.message}") }
                        )
                    }
                })
                DropdownMenuItem(text = { Text("Share…") }, onClick = {
                    menu = false
                    scope.launch {
                        // Success needs no snackbar, because the share sheet itself is the
                        // feedback.
                        shareClip(ctx, clip.file).fold({}, { snack.showSnackbar("Share failed: ${it.message}") })
                    }
                })
            }
        }
    }
}

/** A card for one clip of the history list. */
@Composable
internal fun ClipCard(
    controller: MediaController?, seen: MutableMap<String, Boolean?>, clip: Clip, playing: Boolean,
    clips: List<Clip>, autoNext: State<Boolean>, isNew: Boolean, scope: CoroutineScope,
    snack: SnackbarHostState, ctx: Context,
) {
    Card { ClipCardContent(controller, seen, clip, playing, clips, autoNext, isNew, scope, snack, ctx) }
}

/**
 * Pauses the clip while it plays; else marks it seen and plays it, followed with auto-next by the
 * newer clips of [clips] in start order.
 */
internal fun playClipAction(
    controller: MediaController?, seen: MutableMap<String, Boolean?>, clip: Clip, playing: Boolean,
    clips: List<Clip>, autoNext: State<Boolean>,
) {
    val mc = controller ?: return
    // Returning the Unit from pause() ends the call, so a playing clip is paused rather than
    // restarted.
    if (playing) return mc.pause()
    seen[clip.file] = true
    // The filter uses a strict ">", so clips with an equal start are left out. Example: starts 10,
    // 20, 30 and this clip at 20 give newer = [30].
    val newer = if (autoNext.value) clips.filter { it.start > clip.start }.sortedBy { it.start } else emptyList()
    // setMediaItems replaces the whole queue, so any earlier queue is dropped.
    mc.setMediaItems((listOf(clip) + newer).map { PlaybackService.clipItem(it) })
    mc.prepare(); mc.play()
}

// Material's core icons hold no pause icon: two bars on the 24 dp grid.
private val PauseIcon = materialIcon("Pause") {
    materialPath {
        // Two rectangles, x 6–10 and x 14–18, each spanning y 5–19.
        moveTo(6f, 5f); horizontalLineTo(10f); verticalLineTo(19f); horizontalLineTo(6f); close()
        moveTo(14f, 5f); horizontalLineTo(18f); verticalLineTo(19f); horizontalLineTo(14f); close()
    }
}

@Composable
internal fun playIconContent(playing: Boolean) {
    if (playing) Icon(PauseIcon, "Pause") else Icon(Icons.Filled.PlayArrow, "Play")
}

/** Downloads the clip and stores it in the device's Downloads as [displayName]. */
internal suspend fun exportMp4ToDownloads(ctx: Context, file: String, displayName: String): Result<Uri> = runCatching {
    // This is the same cache path shareClip uses, so a clip saved and then shared is downloaded
    // again into the same file.
    val tmp = File(ctx.cacheDir, "clips/$file")
    Api.download(Prefs.clipUrl(file), tmp)
    // The MediaStore insert and the stream copy are blocking I/O, so they run on the IO
    // dispatcher.
    withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        }
        // A null insert becomes an exception, which runCatching turns into a failed Result and the
        // caller shows as "Save failed".
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Downloads refused the file")
        // A null output stream throws here, which also ends up as a failed Result.
        ctx.contentResolver.openOutputStream(uri)!!.use { out -> tmp.inputStream().use { it.copyTo(out) } }
        // The temporary copy is only removed after a successful copy into the MediaStore entry.
        tmp.delete()
        uri
    }
}

/** Downloads the clip into the cache and opens the share sheet for it through the FileProvider. */
internal suspend fun shareClip(ctx: Context, file: String): Result<Unit> = runCatching {
    val f = File(ctx.cacheDir, "clips/$file")
    Api.download(Prefs.clipUrl(file), f)
    // The authority must match a FileProvider declared for this package, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
    val send = Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, "Share clip"))
}
