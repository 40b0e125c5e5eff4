/*
 * Shows a badge counting clips whose file is not marked seen, recomputed whenever the clips list
 * or seen map changes.
 */
package com.daltenia.scanner

import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun BadgeContent(
    clips: MutableState<List<Clip>>,
    seen: SnapshotStateMap<String, Boolean?>
) {
    // Number of clips not yet marked as seen
    val n = clips.value.count { seen[it.file] != true }
    // Missing, null or false entries all count as unseen, and at zero no badge is drawn.
    if (n > 0) {
        Badge { BadgeCountText(n) }
    }
}
