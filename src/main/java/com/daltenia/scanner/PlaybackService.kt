package com.daltenia.scanner

// Media ids: the live stream, and the prefix that marks a clip.
const val LIVE_ID = "live"
/**
 * Media ids starting with this prefix are clips, not the live stream.
 */
const val CLIP_PREFIX = "clip:"
