/*
 * Draws the bottom navigation bar, passing the tab index, clip list and seen map to NavBarItems.
 */
package com.daltenia.scanner

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun BottomNavigationBar(tab: MutableIntState, clips: MutableState<List<Clip>>, seen: SnapshotStateMap<String, Boolean?>) {
    NavigationBar {
        // NavBarItems lays out the items inside the bar's row, and the history item reads clips
        // and seen.
        NavBarItems(
            tab = tab,
            clips = clips,
            seen = seen
        )
    }
}
