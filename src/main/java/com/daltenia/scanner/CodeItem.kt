/*
 * A single code paired with its meaning, stored inside a CodeSection.
 */
package com.daltenia.scanner

data class CodeItem(val code: String, val meaning: String)
