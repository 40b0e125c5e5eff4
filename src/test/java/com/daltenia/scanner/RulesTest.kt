/*
 * Tests the app's parsing, formatting, status-count and update-check rules against a local
 * TestServer. The @Before hook initialises Prefs and points the server setting at that server, so
 * every request made through runBlocking lands there. Each test puts a body on a route, calls the
 * code and checks either its result or what stays cached in Prefs.
 */
package com.daltenia.scanner

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: parsing, formatting, the status count and the update check. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val server = TestServer()

    @Before
    fun pointAtServer() {
        Prefs.init(ApplicationProvider.getApplicationContext())
        Prefs.server.set(server.url + "/") // a trailing slash, which the request URLs drop
    }

    @Test
    fun codesParseMissingPartsAndKeepTheCacheOnABadAnswer() {
        // Missing keys come back as empty strings and empty lists rather than failing: the first
        // section has no items, the second has no title, and the item has no meaning.
        val book = Codes.parse("""{"sections":[{"title":"A"},{"items":[{"code":"X"}]}]}""")
        assertEquals(CodeBook("", "", listOf(CodeSection("A", "", emptyList()), CodeSection("", "", listOf(CodeItem("X", ""))))), book)
        assertEquals(emptyList<CodeSection>(), Codes.parse("{}").sections)

        val good = """{"updated":"1","sections":[{"title":"T","items":[{"code":"C","meaning":"M"}]}]}"""
        server["/codes.json"] = good
        assertEquals("M", runBlocking { Codes.refresh() }.sections[0].items[0].meaning)
        server["/codes.json"] = "<html>busy</html>"
        // A body that is not JSON makes refresh throw, and the last good answer stays stored in
        // Prefs.codesJson and is still what cached() parses.
        assertTrue(runCatching { runBlocking { Codes.refresh() } }.isFailure)
        assertEquals(good, Prefs.codesJson.value)
        assertEquals("1", Codes.cached()!!.updated)
        // cached() gives null rather than throwing when the stored text does not parse.
        Prefs.codesJson.set("not json")
        assertNull(Codes.cached())
    }

    @Test
    fun fmtRoundsDurationsBucketsAgesAndScalesBytes() {
        // Rounding comes before the split into minutes: 45.4 rounds to 45 s, while 59.6 rounds to
        // 60 and so shows as 1 min 0 s.
        assertEquals("45 s", Fmt.duration(45.4))
        assertEquals("1 min 0 s", Fmt.duration(59.6))
        assertEquals("2 min 10 s", Fmt.duration(130.0))
        val now = System.currentTimeMillis() / 1000
        // Ages are floored, not rounded: a future time (-600) and 30 s both read as just now, 119
        // min as 1 hr, 1439 min as 23 hr and 2879 min as 1 day.
        assertEquals(
            listOf("just now", "just now", "5 min ago", "1 hr ago", "23 hr ago", "1 day ago", "3 days ago"),
            listOf(-600L, 30, 300, 119 * 60, 1439 * 60, 2879 * 60, 3 * 1440 * 60).map { Fmt.ago(now - it) },
        )
        // Decimals depend on the unit: 1536 bytes floors to 1 KB, 3 shl 19 = 1,572,864 bytes is
        // 1.5 MB, and 2 shl 30 is 2.00 GB.
        assertEquals("1 KB", Fmt.bytes(1536))
        assertEquals("1.5 MB", Fmt.bytes(3L shl 19))
        assertEquals("2.00 GB", Fmt.bytes(2L shl 30))
    }

    @Test
    fun listenersCountTheStreamSourceLessOne() {
        fun listeners(source: String): Int? {
            server["/status-json.xsl"] = """{"icestats":{$source}}"""
            return runBlocking { Api.listeners() }
        }
        // The source whose listenurl ends in stream.mp3 is picked, whether it stands alone or sits
        // in an array, and its count less one is returned: 5 gives 4 and 3 gives 2.
        assertEquals(4, listeners(""""source":{"listenurl":"http://s/stream.mp3","listeners":5}"""))
        assertEquals(2, listeners(""""source":[{"listenurl":"http://s/other","listeners":9},{"listenurl":"http://s/stream.mp3","listeners":3}]"""))
        // A count of 0 stays 0 rather than going to -1.
        assertEquals(0, listeners(""""source":{"listenurl":"http://s/stream.mp3","listeners":0}"""))
        // No matching source, or no source key at all, gives null.
        assertNull(listeners(""""source":{"listenurl":"http://s/other","listeners":5}"""))
        assertNull(listeners(""""host":"s""""))
    }

    @Test
    fun updateCheckResolvesTheUrlAndIgnoresABadAnswer() {
        server["/app-version.json"] = """{"latest":3,"name":"1.2","url":"/files/app.apk"}"""
        // A relative url is resolved against the server base, and the fields the answer leaves out
        // default to 0 and an empty string.
        assertEquals(UpdateInfo(3, 0, "1.2", server.url + "/files/app.apk", ""), runBlocking { Updater.check() })
        server["/app-version.json"] = """{"latest":3,"minimum":2,"url":"https://cdn.example/app.apk"}"""
        // An absolute url is kept as given.
        assertEquals("https://cdn.example/app.apk", runBlocking { Updater.check() }!!.url)
        server["/app-version.json"] = """{"name":"no build number"}"""
        // An answer without latest gives null rather than throwing, and so does a 404 once the
        // route is removed.
        assertNull(runBlocking { Updater.check() })
        server.routes.remove("/app-version.json")
        assertNull(runBlocking { Updater.check() })
    }
}
