package com.raldavia.malyaar.util

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * ارقام فارسی و قالب‌بندی اعداد.
 * Persian digits, amount formatting/parsing and a short number-in-words form.
 */
object DariNumbers {

    /**
     * Each array's index equals the digit value, and toFa and parseAmount depend on this order.
     */
    private val faDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
    private val arDigits = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')

    fun toFa(input: String): String {
        val sb = StringBuilder()
        for (ch in input) {
            when (ch) {
                in '0'..'9' -> sb.append(faDigits[ch - '0'])
                in arDigits -> sb.append(faDigits[arDigits.indexOf(ch)])
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** عدد را با جداکنندهٔ فارسی و ارقام فارسی قالب‌بندی می‌کند: ۱٬۲۵۰٬۰۰۰ */
    fun money(amount: Long): String {
        // Locale.US fixes Latin digits and a comma separator whatever the device locale, so the
        // replace below always matches. 1250000 → "1,250,000" → ۱٬۲۵۰٬۰۰۰.
        val formatted = NumberFormat.getNumberInstance(Locale.US).format(amount)
        // comma → Arabic thousands separator (U+066C), then Latin → Persian digits
        return toFa(formatted.replace(",", "٬"))
    }

    fun money(amount: Int): String = money(amount.toLong())

    fun moneyOrDash(amount: Long?): String = if (amount == null) "تعیین نشده" else money(amount)

    /** A stored UTC timestamp (or a plain yyyy-MM-dd) as the short Persian date of its Kabul day. */
    fun date(iso: String): String {
        val day = runCatching {
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kabul") }.format(utc.parse(iso)!!)
        }.getOrDefault(iso.take(10))
        return Jalali.fromIso(day)?.short() ?: iso
    }

    /** Parses Persian/Arabic-Indic/Latin digits & separators back to a Long (or null). */
    fun parseAmount(raw: String): Long? {
        // All spaces are removed, not only those at the ends. Any other leftover character, or a
        // value beyond Long range, makes toLongOrNull return null. A leading "-" still parses.
        val cleaned = raw.trim()
            .replace("٬", "")
            .replace(",", "")
            .replace(" ", "")
        // convert Persian and Arabic-Indic digits to Latin
        val latin = StringBuilder()
        for (ch in cleaned) {
            val mapped = when (ch) {
                in faDigits -> ('0' + faDigits.indexOf(ch))
                in arDigits -> ('0' + arDigits.indexOf(ch))
                else -> ch
            }
            latin.append(mapped)
        }
        return latin.toString().toLongOrNull()
    }

    /**
     * Extracts the first contiguous number from a free-form string and parses it;
     * null if no digits. Handles Persian/Arabic-Indic/Latin digits, ٬ and ,.
     */
    fun parseAmountInText(raw: String): Long? {
        // The match must begin with a digit and ends at the first space or letter, so a preceding
        // minus sign is dropped. "ab ۱٬۲۰۰ cd" → 1200.
        val m = Regex("[0-9\u06f0-\u06f9\u0660-\u0669][0-9\u06f0-\u06f9\u0660-\u0669\u066c,]*").find(raw) ?: return null
        return parseAmount(m.value)
    }

    // --- Amount in words with Persian digits ("۱ میلیون و ۲۵۰ هزار") ---------
    fun toWords(amount: Long): String {
        if (amount == 0L) return "صفر"
        if (amount < 0) return "منفی " + toWords(-amount)
        val parts = ArrayList<String>()
        var n = amount

        // Only million, thousand and unit groups exist. 1,000,005 skips the empty thousands group,
        // and 2,500,000,000 becomes ۲۵۰۰ میلیون.
        val millions = n / 1_000_000
        if (millions > 0) { parts.add("${toFa(millions.toString())} میلیون"); n %= 1_000_000 }

        val thousands = n / 1_000
        if (thousands > 0) { parts.add("${toFa(thousands.toString())} هزار"); n %= 1_000 }

        if (n > 0) parts.add(toFa(n.toString()))

        return parts.joinToString(" و ")
    }
}
