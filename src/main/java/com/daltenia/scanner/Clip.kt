/*
 * A listed clip; its start value orders alerts and sets notification ids.
 */
package com.daltenia.scanner

data class Clip(val file: String, val start: Long, val duration: Double)
