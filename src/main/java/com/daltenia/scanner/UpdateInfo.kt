package com.daltenia.scanner

/** app-version.json served by the stream server. */
data class UpdateInfo(
    val latest: Long,
    val minimum: Long,
    val name: String,
    val url: String,
    val notes: String,
)
