package com.raldavia.malyaar.util

import java.util.TimeZone

/** Persian (Jalali/Solar Hijri) date helpers. */
object Jalali {
    /**
     * Sunday-first order, so the index equals the weekday that today() and dateFromGregorian
     * produce; Saturday is 6.
     */
    private val weekdays = listOf(
        "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه",
    )
    /**
     * Indexed by month - 1, so a month outside 1..12 throws here.
     */
    private val months = listOf(
        "حمل", "ثور", "جوزا", "سرطان", "اسد", "سنبله",
        "میزان", "عقرب", "قوس", "جدی", "دلو", "حوت",
    )

    /** A concrete day, with its 0-based weekday (0 = یکشنبه … 6 = شنبه). */
    data class Date(val day: Int, val month: Int, val year: Int, val weekday: Int) {
        fun short() = "${DariNumbers.toFa(day.toString())} ${months[month - 1]} ${DariNumbers.toFa(year.toString())}"
        fun withWeekday() = "${weekdays[weekday]} ${short()}"
    }

    /** Today's date in the Persian calendar, or that of the moment [millis]. */
    fun today(millis: Long = System.currentTimeMillis()): Date {
        val cal = android.icu.util.Calendar.getInstance(
            android.icu.util.ULocale("fa_IR@calendar=persian"),
        )
        cal.timeInMillis = millis
        // The else branch catches SATURDAY, the only remaining ICU weekday.
        val weekday = when (cal.get(android.icu.util.Calendar.DAY_OF_WEEK)) {
            android.icu.util.Calendar.SUNDAY -> 0
            android.icu.util.Calendar.MONDAY -> 1
            android.icu.util.Calendar.TUESDAY -> 2
            android.icu.util.Calendar.WEDNESDAY -> 3
            android.icu.util.Calendar.THURSDAY -> 4
            android.icu.util.Calendar.FRIDAY -> 5
            else -> 6
        }
        // ICU MONTH is 0-based; adding 1 gives the 1-based month that short() expects.
        return Date(cal.get(android.icu.util.Calendar.DATE), cal.get(android.icu.util.Calendar.MONTH) + 1, cal.get(android.icu.util.Calendar.YEAR), weekday)
    }

    /** Parses an ISO `yyyy-MM-dd` date and converts it to its Persian date. */
    fun fromIso(iso: String): Date? {
        val parts = iso.split("-")
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        // Only ranges are checked. The lenient java.util.Calendar rolls invalid days forward, so
        // 2024-02-31 becomes 2024-03-02.
        if (m !in 1..12 || d !in 1..31) return null
        return dateFromGregorian(y, m, d)
    }

    // Noon UTC keeps the Gregorian day from shifting when converted to the Persian calendar.
    private fun dateFromGregorian(y: Int, m: Int, d: Int): Date {
        val cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.set(y, m - 1, d, 12, 0, 0)
        // set() keeps the current millisecond, so it is cleared to make the instant depend only on
        // the input date.
        cal.set(java.util.Calendar.MILLISECOND, 0)
        // This calendar uses the device time zone to read the day from the UTC instant.
        val pc = android.icu.util.Calendar.getInstance(android.icu.util.ULocale("fa_IR@calendar=persian"))
        pc.timeInMillis = cal.timeInMillis
        val weekday = when (pc.get(android.icu.util.Calendar.DAY_OF_WEEK)) {
            android.icu.util.Calendar.SUNDAY -> 0
            android.icu.util.Calendar.MONDAY -> 1
            android.icu.util.Calendar.TUESDAY -> 2
            android.icu.util.Calendar.WEDNESDAY -> 3
            android.icu.util.Calendar.THURSDAY -> 4
            android.icu.util.Calendar.FRIDAY -> 5
            else -> 6
        }
        return Date(pc.get(android.icu.util.Calendar.DATE), pc.get(android.icu.util.Calendar.MONTH) + 1, pc.get(android.icu.util.Calendar.YEAR), weekday)
    }

    /** Localised label for the current local time, or that of [millis] (24-hour clock in Persian digits plus a period of day). */
    fun nowTime(millis: Long = System.currentTimeMillis()): String {
        // Uses the device time zone and locale.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = millis }
        val h = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val m = cal.get(java.util.Calendar.MINUTE)
        val period = when (h) {
            in 0..4 -> "نیمه‌شب"
            in 5..11 -> "صبح"
            in 12..16 -> "بعد از ظهر"
            in 17..19 -> "شام"
            else -> "شب"
        }
        // Locale.US keeps Latin digits for DariNumbers.toFa, and %02d pads the minutes, so 9 h 5 m
        // gives 9:05.
        val pad = String.format(java.util.Locale.US, "%d:%02d", h, m)
        return "ساعت ${DariNumbers.toFa(pad)} $period"
    }
}
