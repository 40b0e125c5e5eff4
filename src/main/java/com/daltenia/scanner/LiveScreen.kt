package com.daltenia.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

/** Live: play or stop the stream, its state, the listener count and the sleep timer. */
@Composable
internal fun LiveScreen(controller: MediaController?, ui: PlayerUi) {
    val reconnecting by PlayerState.reconnecting.collectAsState()
    val sleepAt by PlayerState.sleepAt.collectAsState()
    var listeners by remember { mutableStateOf<Int?>(null) }
    Poll { listeners = try { Api.listeners() } catch (_: Exception) { null } }
    val live = ui.mediaId == LIVE_ID && ui.playWhenReady

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            when {
                !live -> "Stopped"
                reconnecting -> "Reconnecting…"
                ui.isPlaying -> "Playing live"
                else -> "Connecting…"
            },
            style = MaterialTheme.typography.headlineMedium,
        )
        listeners?.let { Text("$it listening", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // While a clip plays, the button switches to live.
        Button(onClick = { controller?.let { if (live) it.pause() else playLive(it) } }, enabled = controller != null) {
            Text(if (live) "Stop" else "Play live")
        }

        val now by produceState(System.currentTimeMillis(), sleepAt) {
            while (true) { value = System.currentTimeMillis(); delay(1_000) }
        }
        Text(if (sleepAt == 0L) "Sleep timer off" else "Sleep in ${((sleepAt - now + 59_999) / 60_000).coerceAtLeast(0)} min")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(15, 30, 60).forEach { m ->
                OutlinedButton(
                    onClick = { PlayerState.sleepAt.value = System.currentTimeMillis() + m * 60_000L },
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text("$m min") }
            }
            if (sleepAt != 0L) TextButton(onClick = { PlayerState.sleepAt.value = 0L }) { Text("Off") }
        }
    }
}
