/*
 * A titled group of code items that carries its own note.
 */
package com.daltenia.scanner

data class CodeSection(val title: String, val note: String, val items: List<CodeItem>)
