/*
 * Turns a code-book JSON document into CodeBook, CodeSection and CodeItem values and shows them in
 * a searchable Compose list. The screen first shows the copy stored in Prefs.codesJson. It then
 * calls Codes.refresh, which fetches new JSON through Api, parses it and saves it only after
 * parsing succeeds. Each tap on the refresh button bumps a counter that restarts that fetch. The
 * filter text narrows sections and rows again on every recomposition, and the note and "Updated"
 * footer appear only while no filter is typed.
 */
package com.daltenia.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Parses a code-book JSON blob: {updated, note, sections:[{title, note, items:[{code,meaning}]}]} */
object Codes {
    /**
     * A missing "sections" or "items" array gives an empty list, and missing string fields become
     * empty strings through optString. Text that is not a JSON object throws from the JSONObject
     * constructor, and any entry that is not an object makes getJSONObject throw.
     */
    fun parse(json: String): CodeBook {
        val o = JSONObject(json)
        val secs = o.optJSONArray("sections")
        return CodeBook(
            o.optString("updated"),
            o.optString("note"),
            buildList {
                // When secs is null the range is empty, so the !! on the next line is reached only
                // for a non-null array.
                for (i in 0 until (secs?.length() ?: 0)) {
                    val s = secs!!.getJSONObject(i)
                    val items = s.optJSONArray("items")
                    add(
                        CodeSection(
                            s.optString("title"),
                            s.optString("note"),
                            buildList {
                                // The same null-array pattern as the outer loop, applied to one
                                // section's items.
                                for (j in 0 until (items?.length() ?: 0)) {
                                    val item = items!!.getJSONObject(j)
                                    add(CodeItem(item.optString("code"), item.optString("meaning")))
                                }
                            },
                        ),
                    )
                }
            },
        )
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse, because runCatching
     * turns the parse exception into null.
     */
    fun cached(): CodeBook? = Prefs.codesJson.value.takeIf { it.isNotBlank() }?.runCatching { parse(this) }?.getOrNull()

    /**
     * Parsing comes before saving, so a reply that throws in parse never replaces the stored copy.
     * Errors from Api or parse reach the caller.
     */
    suspend fun refresh(): CodeBook {
        val json = Api.codesJson()
        val book = parse(json)
        Prefs.codesJson.set(json)
        return book
    }
}

/**
 * Local codes tab. Shows the code lists from [Codes], starting from the cached
 * copy and refreshing on launch or when the refresh button is tapped. Searchable
 * by code or meaning.
 */
@Composable
fun CodesScreen() {
    // The first value is the cached book, or null when there is none, so the list can show before
    // the network answers.
    var book by remember { mutableStateOf(Codes.cached()) }
    // True after the last refresh failed, and cleared by the next success.
    var error by remember { mutableStateOf(false) }
    // Key for the LaunchedEffect below, so each increment cancels any running fetch and starts a
    // new one.
    var refreshes by remember { mutableIntStateOf(0) }
    var q by rememberSaveable { mutableStateOf("") }

    // Also runs once on first composition, which is the refresh on launch. On failure the current
    // book is left in place, so the cached copy stays visible.
    LaunchedEffect(refreshes) {
        try { book = Codes.refresh(); error = false } catch (_: Exception) { error = true }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Local codes", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
                // The four cases depend on whether a book exists and whether the last fetch
                // failed. For example, a cached book plus a failed fetch gives the "offline copy"
                // subtitle.
                Text(
                    when {
                        book == null && error -> "Can't reach the code list"
                        book == null          -> "Loading…"
                        error                 -> "Benton County, TN · offline copy"
                        else                  -> "Benton County, TN"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = { refreshes++ }) { Icon(Icons.Default.Refresh, "Refresh codes") }
        }

        OutlinedTextField(
            value = q,
            onValueChange = { q = it },
            label = { Text("Filter by code or name") },
            placeholder = { Text("e.g. H1, or deer") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            singleLine = true,
        )

        // A local copy of the delegated state lets the null check smart-cast.
        val b = book
        if (b == null) {
            Spacer(Modifier.height(16.dp))
            Hint(if (error) "Check your connection, then tap refresh." else "Loading…")
            // Leaves the Column content early, so neither the list nor the filter logic runs
            // without a book.
            return@Column
        }

        // Trimming makes " h1 " behave like "h1".
        val query = q.trim()
        // Narrow each section to the matching items and drop sections left empty.
        val filtered = if (query.isEmpty()) b.sections
        else b.sections.map { sec ->
            sec.copy(items = sec.items.filter {
                // Case-insensitive match on either field. For example, "deer" keeps a row whose
                // meaning contains "Deer", and "h1" keeps code "H1".
                it.code.contains(query, true) || it.meaning.contains(query, true)
            })
        }.filter { it.items.isNotEmpty() }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // The book's note is shown only when no filter is typed.
            if (query.isEmpty() && b.note.isNotBlank()) {
                item { CodesNote(b.note) }
            }
            if (filtered.isEmpty()) {
                item {
                    Hint(
                        if (query.isEmpty()) "No codes loaded."
                        else "No codes match “$query”."
                    )
                }
            }
            // Lazy list keys must be unique. Headers use "t:" plus the title and rows use title
            // plus code, so section titles and the codes within a section have to be distinct.
            filtered.forEach { sec ->
                item(key = "t:${sec.title}") { SectionHeader(sec.title, sec.color, query) }
                items(
                    sec.items,
                    key = { "${sec.title}:${it.code}" },
                ) { row -> CodeRow(row) }
            }
            // The source line is shown only without a filter and only when the book has an
            // "updated" value.
            if (query.isEmpty() && b.updated.isNotBlank()) {
                item { CodesSource(b) }
            }
        }
    }
}

/** One colour per section, from its title, so a section keeps its colour across loads. */
internal val CodeSection.color: Color get() = Color.hsv(title.hashCode().mod(360).toFloat(), 0.6f, 0.8f)

/** A line of quiet text for empty, loading and error states. */
@Composable
internal fun Hint(text: String) {
    Text(text, Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun CodesNote(note: String) {
    Text(note, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
}

/** The section's title beside its colour; a filter text found in the title is marked. */
@Composable
private fun SectionHeader(title: String, color: Color, query: String) {
    Row(Modifier.padding(top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(color, CircleShape))
        Spacer(Modifier.width(8.dp))
        // Position of the first case-insensitive match in the title, or -1 for no highlight. An
        // empty query is skipped because it would match at 0.
        val at = if (query.isEmpty()) -1 else title.indexOf(query, ignoreCase = true)
        Text(
            buildAnnotatedString {
                append(title)
                // Tints the matched span, for example title "Hunting" with query "hunt" gives at =
                // 0 and tints characters 0 to 4.
                if (at >= 0) addStyle(SpanStyle(background = color.copy(alpha = 0.35f)), at, at + query.length)
            },
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun CodeRow(item: CodeItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The fixed code column keeps every meaning starting at the same x position.
        Text(item.code, Modifier.width(72.dp), fontWeight = FontWeight.Bold)
        Text(item.meaning, Modifier.weight(1f))
    }
}

/**
 * The "updated" string is shown exactly as it came in the JSON.
 */
@Composable
private fun CodesSource(book: CodeBook) {
    Text(
        "Updated ${book.updated}", Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
