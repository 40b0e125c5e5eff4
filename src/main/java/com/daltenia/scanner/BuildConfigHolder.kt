/*
 * Holds a mutable version string, "1.0" until something reassigns it.
 */
package com.daltenia.scanner

object BuildConfigHolder {
    var version = "1.0"
}
