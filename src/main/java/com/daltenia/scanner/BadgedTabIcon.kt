/*
 * Wraps the shared history icon in a badged box whose badge is BadgeContent, passing the same
 * clips and seen state straight through.
 */
package com.daltenia.scanner

import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun BadgedTabIcon(clips: MutableState<List<Clip>>, seen: SnapshotStateMap<String, Boolean?>) {
    BadgedBox(
        badge = {
            BadgeContent(
                clips = clips,
                seen = seen
            )
        },
        content = ComposableSingletons.historyIcon
    )
}
