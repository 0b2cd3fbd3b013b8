package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JalaliTest {

    // android.icu reads Robolectric's clock, which starts at 1970: set it to the real time.
    @Before
    fun setClock() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    @Test
    fun fromIsoGivesThePersianDateAndWeekday() {
        val nowruz = Jalali.fromIso("2024-03-20")!!
        assertEquals(Jalali.Date(1, 1, 1403, 3), nowruz)
        assertEquals("چهارشنبه ۱ حمل ۱۴۰۳", nowruz.withWeekday())
        // 1403 is a leap year: Hoot has a 30th day before the next Nowruz.
        val leapDay = Jalali.fromIso("2025-03-20")!!
        assertEquals(Jalali.Date(30, 12, 1403, 4), leapDay)
        assertEquals("۳۰ حوت ۱۴۰۳", leapDay.short())
        assertEquals(Jalali.Date(1, 1, 1404, 5), Jalali.fromIso("2025-03-21"))
        assertEquals("شنبه ۴ حمل ۱۴۰۳", Jalali.fromIso("2024-03-23")!!.withWeekday())
        // Only ranges are checked; the lenient calendar rolls 2024-02-31 to 2024-03-02.
        assertEquals(Jalali.Date(12, 12, 1402, 6), Jalali.fromIso("2024-02-31"))
    }

    @Test
    fun fromIsoRejectsMalformedOrOutOfRangeParts() {
        for (bad in listOf("2024-03", "2024-03-20-1", "x-03-20", "2024-13-01", "2024-00-10", "2024-01-00", "2024-01-32")) {
            assertNull(bad, Jalali.fromIso(bad))
        }
    }

    @Test
    fun todayIsTheLocalDateInThePersianCalendar() {
        assertEquals(Jalali.fromIso(LocalDate.now().toString()), Jalali.today())
    }
}
