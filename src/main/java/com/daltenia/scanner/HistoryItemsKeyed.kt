/*
 * Turns a per-clip key function into a lookup by index over a fixed list.
 */
package com.daltenia.scanner

internal class HistoryItemsKeyed(
    private val key: (Clip) -> Any,
    private val items: List<Clip>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
