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
    val lambda1: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, contentDescription = null) }
    val lambda2: @Composable () -> Unit = { Text("Live") }
    val lambda3: @Composable BoxScope.() -> Unit = { Icon(Icons.Filled.DateRange, contentDescription = null) }
    val lambda4: @Composable () -> Unit = { Text("History") }
    @Suppress("DEPRECATION")
    val lambda5: @Composable () -> Unit = { Icon(Icons.Filled.List, contentDescription = null) }
    val lambda6: @Composable () -> Unit = { Text("Codes") }
    val lambda7: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = null) }
    val lambda8: @Composable () -> Unit = { Text("Settings") }
    val lambda9: @Composable RowScope.() -> Unit = { Text("Later") }
    val lambda10: @Composable RowScope.() -> Unit = { Text("Update") }
}
