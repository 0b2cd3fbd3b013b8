package com.raldavia.malyaar.util

import com.raldavia.malyaar.data.InventoryItem

/**
 * Day-precision "days until expiry" for a stocked item's free-text [InventoryItem.expiry]
 * ("YYYY-MM-DD", "YYYY/MM/DD" or "YYYY.MM.DD", digits Arabic-Indic ٠-٩ / Persian ۰-۹
 * normalised to Latin).
 *
 * Years are matched by range (Jalali 1300-1500 vs Gregorian 1900-2100) so the expiry counts
 * the date IN ITS OWN CALENDAR:
 *   - Jalali (`1405/09/13`): counted with ICU's Persian calendar.
 *   - Gregorian (`2025-06-01`): epoch-day difference on the Gregorian grid.
 */
object ExpiryDates {

    /** Folds Persian (۰-۹) and Arabic-Indic (٠-٩) digits to Latin 0-9, passes the rest. */
    private fun normalizeDigits(s: String): String = buildString(s.length) {
        for (ch in s) {
            // Char minus Char is an Int, so a folded digit is appended as its decimal text: '۵' →
            // "5".
            append(
                when (ch) {
                    in '۰'..'۹' -> ch - '۰'   // Persian ۰..۹
                    in '٠'..'٩' -> ch - '٠'   // Arabic-Indic ٠..٩
                    else -> ch
                }
            )
        }
    }

    /**
     * Parses [expiry] and returns days until expiry from today:
     * positive = remaining, 0 = today, negative = already gone. Returns null when blank,
     * unparseable (no match / impossible month), or out of the plausible year ranges.
     */
    fun daysUntilExpiry(expiry: String?): Int? {
        val raw = expiry?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Digits are folded first because \d here matches only ASCII. The two separators may
        // differ, so "1405/9-13" also matches.
        val match = Regex("""^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})$""")
            .matchEntire(normalizeDigits(raw)) ?: return null
        val y = match.groupValues[1].toInt()
        val m = match.groupValues[2].toInt()
        val d = match.groupValues[3].toInt()
        // This is only a coarse range check. The real month length is checked per calendar below,
        // so 2025-02-30 still ends as null.
        if (m !in 1..12) return null
        if (d !in 1..31) return null
        return when {
            // The ranges don't overlap, so the year alone picks the calendar. Any other year gives
            // null.
            y in 1300..1500 -> daysUntilJalali(y, m, d)     // Persian calendar
            y in 1900..2100 -> daysUntilGregorian(y, m, d)  // Gregorian calendar
            else -> null
        }
    }

    /** Gregorian -> days since 1970-01-01, or null for an impossible date. */
    private fun epochDayGregorian(year: Int, month: Int, day: Int): Long? {
        // Under this rule 1900 is not a leap year and 2000 is.
        val leap = (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0)
        val dim = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> if (leap) 29 else 28
            else -> return null
        }
        if (day !in 1..dim) return null
        // Counting years from March puts the leap day at the end of the year. March 1 gives doy 0,
        // and February becomes month 11.
        val y = if (month <= 2) year - 1 else year
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400                                   // [0, 399]
        val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1  // [0, 365]
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy          // [0, 146096]
        // Check: 1970-01-01 gives era 4 and doe 135080, and 4 × 146097 + 135080 − 719468 = 0.
        return era * 146097L + doe - 719468L
    }

    /** Gregorian absolute day diff (same grid). */
    private fun daysUntilGregorian(year: Int, month: Int, day: Int): Int? {
        val expired = epochDayGregorian(year, month, day) ?: return null
        // Today's date in the default time zone. MONTH is 0-based, hence the +1. Both sides are
        // whole days, so the time of day has no effect.
        val now = java.util.Calendar.getInstance()
        val today = epochDayGregorian(now[java.util.Calendar.YEAR],
            now[java.util.Calendar.MONTH] + 1, now[java.util.Calendar.DAY_OF_MONTH]) ?: return null
        return (expired - today).toInt()
    }

    /** Days from today until a Jalali date, using ICU's Persian calendar; null for a date
     *  that doesn't exist in that calendar. */
    private fun daysUntilJalali(year: Int, month: Int, day: Int): Int? = try {
        val persian = android.icu.util.ULocale("fa_IR@calendar=persian")
        // now is truncated to midnight to match target, so the millisecond difference spans whole
        // days.
        val now = android.icu.util.Calendar.getInstance(persian).apply {
            set(android.icu.util.Calendar.HOUR_OF_DAY, 0)
            set(android.icu.util.Calendar.MINUTE, 0)
            set(android.icu.util.Calendar.SECOND, 0)
            set(android.icu.util.Calendar.MILLISECOND, 0)
        }
        val target = android.icu.util.Calendar.getInstance(persian).apply {
            set(year, month - 1, day, 0, 0, 0)   // ICU months are 0-indexed
            set(android.icu.util.Calendar.MILLISECOND, 0)
        }
        // Guard against the lenient calendar rolling an impossible date over to a
        // different one: accept only an exact Y/M/D match.
        if (target[android.icu.util.Calendar.YEAR] != year ||
            target[android.icu.util.Calendar.MONTH] != month - 1 ||
            target[android.icu.util.Calendar.DAY_OF_MONTH] != day) {
            null
        } else {
            ((target.timeInMillis - now.timeInMillis) / 86_400_000L).toInt()
        }
    } catch (_: Exception) { null }

    /**
     * Items that are expired OR expiring within [withinDays] days, paired with their
     * days left, sorted most-urgent first. Items with a blank or unparseable expiry
     * are excluded.
     */
    fun nearExpiry(items: List<InventoryItem>, withinDays: Int = 7): List<Pair<InventoryItem, Int>> =
        items.mapNotNull { item ->
            val days = daysUntilExpiry(item.expiry)?.takeIf { it <= withinDays }
                ?: return@mapNotNull null
            // Expired items have negative days and always pass the filter. sortedBy is stable, so
            // items with equal days keep their input order.
            item to days
        }.sortedBy { it.second }

    /** Dari text for days-until-expiry (digits converted to Persian). */
    fun daysLabel(daysLeft: Int): String = when {
        // A past date shows its magnitude: -3 is shown as ۳ with the past-tense label.
        daysLeft < 0 -> "${DariNumbers.toFa((-daysLeft).toString())} روز گذشته (منقضی شده)"
        daysLeft == 0 -> "امروز منقضی می\u200cشود"
        daysLeft == 1 -> "فردا منقضی می\u200cشود"
        else -> "${DariNumbers.toFa(daysLeft.toString())} روز مانده"
    }
}
