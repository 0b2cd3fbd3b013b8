package com.raldavia.malyaar.util

import java.math.BigDecimal
import java.math.RoundingMode

object MoneyMath {

    /**
     * The profit on an amount at the given percentage, as a whole unit.
     *
     * Rounded to the nearest whole number, ties to even (`Math.rint`).
     */
    fun profitFor(amount: Long, profitPct: Double): Long =
        Math.rint(amount * profitPct / 100.0).toLong()

    /** Parses a decimal typed in keypad (Latin/Arabic-Indic/Persian digits, `.` or Arabic decimal separator). */
    fun parseDecimal(raw: String): Double? {
        val sb = StringBuilder()
        for (ch in raw.trim()) {
            when {
                // Maps Persian digits by offset, so U+06F5 becomes '5'.
                ch.code in 0x06F0..0x06F9 -> sb.append((ch.code - 0x06F0 + '0'.code).toChar())
                // Arabic-Indic digits are mapped the same way.
                ch.code in 0x0660..0x0669 -> sb.append((ch.code - 0x0660 + '0'.code).toChar())
                ch == '\u066B' -> sb.append('.')
                ch == '\u066C' -> {} // thousand separator — drop
                else -> sb.append(ch)
            }
        }
        // Rejects empty input, NaN, Infinity and overflow such as 1e999.
        return sb.toString().toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /** A percent typed as [parseDecimal] reads it, from 0 to 100; null for anything else. */
    fun parsePercent(raw: String): Double? = parseDecimal(raw)?.takeIf { it in 0.0..100.0 }

    /** Keeps only digits and `.`/Arabic decimal separators, truncated to [maxLen]. */
    fun sanitizeDecimalInput(raw: String, maxLen: Int): String {
        val out = StringBuilder()
        for (ch in raw) {
            // isDigit accepts any Unicode digit. Repeated separators are kept, so parseDecimal
            // returns null for "1.2.3".
            if (ch.isDigit() || ch == '.' || ch == '\u066B') {
                out.append(ch)
            }
        }
        // maxLen counts only the characters kept after filtering.
        return out.toString().take(maxLen)
    }

    /** Formats quantity with up to 6 fraction digits while trimming trailing zeros. */
    fun formatQty(v: Double): String {
        if (!v.isFinite()) return "0"
        // 1.0000005 rounds to "1.000001", and 2.0 gives "2".
        return BigDecimal.valueOf(v)
            .setScale(6, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    /** Sum of the given amounts. */
    fun sumAmounts(amounts: Iterable<Long>): Long = amounts.sum()

    /**
     * Balance of ledger entries: an entry adds when its kind is a credit kind
     * and subtracts otherwise.
     */
    fun ledgerBalance(entries: Iterable<Pair<String, Long>>, creditKinds: Set<String>): Long =
        entries.sumOf { (kind, amount) -> if (kind in creditKinds) amount else -amount }
}
