package com.daltenia.scanner

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide player state. */
object PlayerState {
    /** Sleep-timer deadline; 0 when unset. */
    val sleepAt = MutableStateFlow(0L)

    /** Whether live playback is active. */
    val playingLive = MutableStateFlow(false)

    /** Whether the player is reconnecting. */
    val reconnecting = MutableStateFlow(false)
}
