/*
 * Checks ExpiryDates against a today that moves with the run date, because every expected day
 * count is computed from LocalDate.now() through iso and daysTo. The cases cover Gregorian and
 * Jalali date strings in Latin, Persian and Arabic-Indic digits, the inputs that must give null,
 * the filtering and ordering of nearExpiry, and the wording of daysLabel. setClock runs before
 * each test so that the Jalali conversion and LocalDate.now() agree on today.
 */
package com.raldavia.malyaar.util

import com.raldavia.malyaar.data.InventoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExpiryDatesTest {

    // android.icu reads Robolectric's clock, which starts at 1970: set it to the real time.
    @Before
    fun setClock() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /**
     * Gives ISO yyyy-MM-dd text for today plus days; a negative count gives a past date, so
     * iso(-3) is three days ago.
     */
    private fun iso(days: Long) = LocalDate.now().plusDays(days).toString()
    /**
     * Gives the signed day count from today to a fixed date, so the expectation for a past date
     * such as 2024-03-20 is negative and grows more negative on each later run.
     */
    private fun daysTo(y: Int, m: Int, d: Int) = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(y, m, d)).toInt()

    @Test
    fun gregorianDatesCountDaysFromTodayInAnySeparatorOrDigits() {
        assertEquals(10, ExpiryDates.daysUntilExpiry(iso(10)))
        assertEquals(-3, ExpiryDates.daysUntilExpiry(iso(-3).replace('-', '/')))
        assertEquals(0, ExpiryDates.daysUntilExpiry(" " + iso(0).replace('-', '.') + " "))
        // Uses Persian digits with only the first dash swapped, so one string mixes '/' and '-'.
        assertEquals(5, ExpiryDates.daysUntilExpiry(DariNumbers.toFa(iso(5)).replaceFirst('-', '/')))
        assertEquals(daysTo(2024, 3, 20), ExpiryDates.daysUntilExpiry("٢٠٢٤-٠٣-٢٠"))
        assertEquals(daysTo(2024, 2, 29), ExpiryDates.daysUntilExpiry("2024-2-29"))
        // 2000 is a leap year under the 400 rule, while 1900-03-01 and 2100-12-31 sit at the two
        // ends of the accepted Gregorian years, since 1800 and 2101 are rejected below.
        assertEquals(daysTo(2000, 2, 29), ExpiryDates.daysUntilExpiry("2000-02-29"))
        assertEquals(daysTo(1900, 3, 1), ExpiryDates.daysUntilExpiry("1900-03-01"))
        assertEquals(daysTo(2100, 12, 31), ExpiryDates.daysUntilExpiry("2100-12-31"))
    }

    @Test
    fun jalaliDatesCountInThePersianCalendar() {
        // These years are read in the Persian calendar, so 1403/01/01 is 2024-03-20; 1403/12/30
        // exists only because 1403 is a leap year, and month 6 has a 31st day where month 7,
        // rejected below, does not.
        assertEquals(daysTo(2024, 3, 20), ExpiryDates.daysUntilExpiry("1403/01/01"))
        assertEquals(daysTo(2025, 3, 20), ExpiryDates.daysUntilExpiry("۱۴۰۳/۱۲/۳۰"))
        assertEquals(daysTo(2025, 3, 21), ExpiryDates.daysUntilExpiry("1404-1-1"))
        assertEquals(daysTo(2025, 9, 22), ExpiryDates.daysUntilExpiry("1404/06/31"))
        // Round trip: the Jalali date four days ahead, written without zero padding, must count
        // back to 4.
        val soon = Jalali.fromIso(iso(4))!!
        assertEquals(4, ExpiryDates.daysUntilExpiry("${soon.year}/${soon.month}/${soon.day}"))
    }

    @Test
    fun impossibleBlankOrOutOfRangeDatesGiveNull() {
        // Each entry breaks one rule: no text, a two-digit year, trailing text, month 0 or 13, day
        // 32, 29 February in non-leap 2025 and 1900, 31 April, a year outside either accepted
        // range, or day 30 of month 12 in non-leap 1402.
        val bad = listOf(
            null, "", "  ", "abc", "25-01-01", "2025-01-01x", "2025-13-01", "2025-00-10", "2025-01-32",
            "2025-02-29", "1900-02-29", "2025-04-31", "1800-01-01", "2101-01-01",
            "1402/12/30", "1404/07/31", "1299/01/01", "1501/01/01",
        )
        // The input is the failure message, so the null entry prints as null.
        for (e in bad) assertNull(e, ExpiryDates.daysUntilExpiry(e))
    }

    @Test
    fun nearExpiryKeepsDueItemsMostUrgentFirst() {
        val a = InventoryItem(id = 1, expiry = iso(3))
        val gone = InventoryItem(id = 2, expiry = iso(-2))
        val far = InventoryItem(id = 3, expiry = iso(30))
        val blank = InventoryItem(id = 4, expiry = " ")
        val junk = InventoryItem(id = 5, expiry = "soon")
        val edge = InventoryItem(id = 6, expiry = iso(7))
        val none = InventoryItem(id = 7)
        val b = InventoryItem(id = 8, expiry = iso(3))
        val items = listOf(a, gone, far, blank, junk, edge, none, b)
        // Items with no parsable date (blank, "soon" and none set) and the item 30 days out are
        // dropped, while day 7 and expired items are kept. Results sort by days ascending, and the
        // two 3-day items keep their input order, a before b.
        assertEquals(listOf(gone to -2, a to 3, b to 3, edge to 7), ExpiryDates.nearExpiry(items))
        // With withinDays = 2 only the expired item is left.
        assertEquals(listOf(gone to -2), ExpiryDates.nearExpiry(items, withinDays = 2))
    }

    @Test
    fun daysLabelNamesPastTodayTomorrowAndRemaining() {
        // A past count is shown as its absolute value in Persian digits; 0 and 1 get their own
        // wording, and larger counts also use Persian digits.
        assertEquals("۳ روز گذشته (منقضی شده)", ExpiryDates.daysLabel(-3))
        assertEquals("امروز منقضی می\u200cشود", ExpiryDates.daysLabel(0))
        assertEquals("فردا منقضی می\u200cشود", ExpiryDates.daysLabel(1))
        assertEquals("۱۲ روز مانده", ExpiryDates.daysLabel(12))
    }
}
