package com.daltenia.scanner

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The fixed icons and labels of the navigation bar and the update banner. */
internal object ComposableSingletons {
    val liveIcon: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }
    val liveLabel: @Composable () -> Unit = { Text("Live") }
    val historyIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.DateRange, contentDescription = null) }
    val historyLabel: @Composable () -> Unit = { Text("History") }
    @Suppress("DEPRECATION")
    val codesIcon: @Composable () -> Unit = { Icon(Icons.Filled.List, contentDescription = null) }
    val codesLabel: @Composable () -> Unit = { Text("Codes") }
    val settingsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = null) }
    val settingsLabel: @Composable () -> Unit = { Text("Settings") }
    val laterLabel: @Composable RowScope.() -> Unit = { Text("Later") }
    val updateLabel: @Composable RowScope.() -> Unit = { Text("Update") }
}
