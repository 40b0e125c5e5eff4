package com.daltenia.scanner

import androidx.media3.common.Player

/**
 * Snapshot of the parts of [androidx.media3.common.Player] that the UI reads.
 */
data class PlayerUi(
    val playWhenReady: Boolean = false,
    val isPlaying: Boolean = false,
    val state: Int = Player.STATE_IDLE,
    val mediaId: String? = null,
    /** Whether the player reported a playback error. */
    val error: Boolean = false,
)
