/*
 * A code book made of an update label, a note and ordered sections.
 */
package com.daltenia.scanner

data class CodeBook(val updated: String, val note: String, val sections: List<CodeSection>)
