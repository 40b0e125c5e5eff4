package com.daltenia.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Settings: one control per pref that the app reads, and the data used. */
@Composable
internal fun SettingsScreen() {
    val ctx = LocalContext.current
    val theme by Prefs.theme.state.collectAsState()
    val boost by Prefs.boostDb.state.collectAsState()
    val data by Prefs.dataBytes.state.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Theme", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("System", "Dark", "Light").forEachIndexed { i, name ->
                FilterChip(selected = theme == i, onClick = { Prefs.theme.set(i) }, label = { Text(name) })
            }
        }
        Text("Volume boost: $boost dB", Modifier.padding(top = 12.dp))
        Slider(boost.toFloat(), { Prefs.boostDb.set(it.roundToInt()) }, valueRange = 0f..12f, steps = 11)
        PrefSwitch("Voice EQ", Prefs.voiceEq)
        PrefSwitch("Pause when headphones are unplugged", Prefs.pauseOnUnplug)
        PrefSwitch("Play live on open", Prefs.autoPlayOnOpen)
        PrefSwitch("Keep screen on", Prefs.keepScreenOn)
        PrefSwitch("Play newer clips next", Prefs.autoNext)
        PrefSwitch("Go live after the clips", Prefs.liveAfterClips)
        PrefSwitch("Keep playing when closed", Prefs.keepPlayingClosed)
        PrefSwitch("Alerts for new transmissions", Prefs.alertsOn) { AlertService.sync(ctx) }
        PrefSwitch("Alert sound", Prefs.alertSound)
        PrefSwitch("Vibrate", Prefs.alertVibrate)
        PrefSwitch("Only alert when not playing live", Prefs.alertsOnlyIdle)
        Text("Data used: ${Fmt.bytes(data)}", Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PrefSwitch(label: String, pref: Prefs.Pref<Boolean>, changed: () -> Unit = {}) {
    val on by pref.state.collectAsState()
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch) { pref.set(it); changed() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}
