/*
 * Turns epoch seconds, durations and byte counts into short display strings using the device
 * locale and timezone. Day grouping uses "yyyyMMdd" keys made and read by one shared formatter,
 * and dayLabel compares against todayKey.
 */
package com.daltenia.scanner

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object Fmt {
    /** "9:41:00 AM" from epoch seconds. */
    fun time(epochSec: Long): String =
        DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(epochSec * 1000))

    /** "2 min 10 s" or "45 s". */
    fun duration(sec: Double): String {
        // Example: 130.4 rounds to 130, giving "2 min 10 s", while 59.6 rounds to 60, giving "1
        // min 0 s".
        val t = sec.roundToInt()
        val m = if (t >= 60) "${t / 60} min " else ""
        return "$m${if (t >= 60) t % 60 else t} s"
    }

    /** "3 min ago", "2 hr ago". */
    fun ago(epochSec: Long): String {
        // Whole minutes elapsed. A future time gives a negative count, which shows as "just now".
        val d = ((System.currentTimeMillis() / 1000 - epochSec) / 60).toInt()
        return when {
            d < 1 -> "just now"
            d < 60 -> "$d min ago"
            d < 1440 -> "${d / 60} hr ago"
            // 1440 to 2879 minutes is "1 day ago", and 3000 minutes gives "2 days ago".
            d < 2880 -> "1 day ago"
            else -> "${d / 1440} days ago"
        }
    }

    private val dayKey = SimpleDateFormat("yyyyMMdd", Locale.US)

    /** Local-date key "yyyyMMdd" for grouping by day on the device's timezone. */
    fun todayKey(): String = dayKey.format(Date())

    /** "Today" / "Yesterday" / "Tue, Jun 24" for a yyyyMMdd key. */
    fun dayLabel(day: String): String {
        val today = todayKey()
        if (day == today) return "Today"
        // "Yesterday" is the key for the moment exactly 24 hours ago.
        if (day == dayKey.format(Date(System.currentTimeMillis() - 86_400_000))) return "Yesterday"
        val d = dayKey.parse(day) ?: return day
        return SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(d)
    }

    fun bytes(b: Long): String = when {
        // Uses binary units, so 1,572,864 bytes gives "1.5 MB" and 1023 bytes gives "0 KB".
        b >= 1 shl 30 -> "%.2f GB".format(b / (1 shl 30).toDouble())
        b >= 1 shl 20 -> "%.1f MB".format(b / (1 shl 20).toDouble())
        else -> "%d KB".format(b / 1024)
    }
}
