/*
 * Places four navigation items in a row. Each item is selected when tab holds its index and writes
 * that index on click, so tab alone decides the selection.
 */
package com.daltenia.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun RowScope.NavBarItems(tab: MutableIntState, clips: MutableState<List<Clip>>, seen: SnapshotStateMap<String, Boolean?>) {
    NavigationBarItem(
        selected = tab.intValue == 0,
        onClick = { tab.intValue = 0 },
        icon = ComposableSingletons.liveIcon,
        label = ComposableSingletons.liveLabel
    )
    // This is the only item with a badge, and it reads clips and seen to count unseen entries.
    NavigationBarItem(
        selected = tab.intValue == 1,
        onClick = { tab.intValue = 1 },
        icon = { BadgedTabIcon(clips = clips, seen = seen) },
        label = ComposableSingletons.historyLabel
    )
    // Tab 3 is shown before tab 2
    NavigationBarItem(
        selected = tab.intValue == 3,
        onClick = { tab.intValue = 3 },
        icon = ComposableSingletons.codesIcon,
        label = ComposableSingletons.codesLabel
    )
    // Here index 2 means settings even though this item is drawn last, so reordering items must
    // keep their numbers.
    NavigationBarItem(
        selected = tab.intValue == 2,
        onClick = { tab.intValue = 2 },
        icon = ComposableSingletons.settingsIcon,
        label = ComposableSingletons.settingsLabel
    )
}
