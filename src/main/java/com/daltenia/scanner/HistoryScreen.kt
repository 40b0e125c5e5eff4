package com.daltenia.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

/** History: the past hour's clips, then the earlier days; a tapped day lists its clips. */
@Composable
internal fun HistoryScreen(
    controller: MediaController?, ui: PlayerUi, clips: List<Clip>, clipsFailed: Boolean,
    seen: SnapshotStateMap<String, Boolean?>, autoNext: State<Boolean>, snack: SnackbarHostState,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var days by remember { mutableStateOf<Result<List<Pair<String, Int>>>?>(null) }
    var day by remember { mutableStateOf<String?>(null) }
    var dayClips by remember { mutableStateOf<Result<List<Clip>>?>(null) }
    LaunchedEffect(Unit) { days = runCatching { Api.days() } }
    LaunchedEffect(day) { dayClips = null; day?.let { dayClips = runCatching { Api.dayClips(it) } } }

    fun LazyListScope.cards(list: List<Clip>, marksNew: Boolean) = items(
        list.size, key = HistoryItemsKeyed({ it.file }, list), contentType = HistoryItemsDefaultContentType,
    ) { i ->
        val clip = list[i]
        val playing = ui.mediaId == CLIP_PREFIX + clip.file && ui.isPlaying
        ClipCard(controller, seen, clip, playing, list, autoNext, marksNew && seen[clip.file] != true, scope, snack, ctx)
    }

    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val d = day
        if (d != null) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { day = null }) { Text("← Back") }
                    Text(Fmt.dayLabel(d), style = MaterialTheme.typography.titleLarge)
                }
            }
            val list = dayClips?.getOrNull()
            when {
                dayClips == null -> item { Hint("Loading…") }
                list == null -> item { Hint("Can't load this day's clips.") }
                list.isEmpty() -> item { Hint("No clips on this day.") }
                else -> cards(list, marksNew = false)
            }
            return@LazyColumn
        }
        item { Text("Past hour", style = MaterialTheme.typography.titleLarge) }
        if (clips.isEmpty()) item { Hint(if (clipsFailed) "Can't load the clips." else "No clips in the past hour.") }
        cards(clips, marksNew = true)
        item { Text("By day", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge) }
        val list = days?.getOrNull()
        when {
            days == null -> item { Hint("Loading…") }
            list == null -> item { Hint("Can't load the days.") }
            list.isEmpty() -> item { Hint("No earlier days.") }
            else -> list.forEach { (key, count) ->
                item(key = "day:$key") {
                    Card(onClick = { day = key }, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(16.dp)) {
                            Text(Fmt.dayLabel(key), Modifier.weight(1f))
                            Text(if (count == 1) "1 clip" else "$count clips", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
