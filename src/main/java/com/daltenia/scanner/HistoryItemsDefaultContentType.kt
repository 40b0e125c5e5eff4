package com.daltenia.scanner

// Default item content type for the history list: no type for any item.
object HistoryItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
