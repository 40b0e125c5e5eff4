package com.daltenia.scanner

import org.json.JSONObject

/** Parses a code-book JSON blob: {updated, note, sections:[{title, note, items:[{code,meaning}]}]} */
object Codes {
    fun parse(json: String): CodeBook {
        val o = JSONObject(json)
        val secs = o.optJSONArray("sections")
        return CodeBook(
            o.optString("updated"),
            o.optString("note"),
            buildList {
                // A missing array loops zero times, so the !! below runs only when it is non-null.
                for (i in 0 until (secs?.length() ?: 0)) {
                    val s = secs!!.getJSONObject(i)
                    val items = s.optJSONArray("items")
                    add(
                        CodeSection(
                            s.optString("title"),
                            s.optString("note"),
                            buildList {
                                for (j in 0 until (items?.length() ?: 0)) {
                                    val it = items!!.getJSONObject(j)
                                    add(CodeItem(it.optString("code"), it.optString("meaning")))
                                }
                            },
                        ),
                    )
                }
            },
        )
    }

    /**
     * A blank or unparsable cache yields null rather than throwing.
     */
    fun cached(): CodeBook? = Prefs.codesJson.value.takeIf { it.isNotBlank() }?.runCatching { parse(this) }?.getOrNull()

    suspend fun refresh(): CodeBook {
        val json = Api.codesJson()
        val book = parse(json)
        // Parsing comes before saving, so a response that fails to parse throws here and leaves
        // the previously cached blob untouched.
        Prefs.codesJson.set(json)
        return book
    }
}
