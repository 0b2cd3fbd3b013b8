package com.raldavia.malyaar.voice

import com.raldavia.malyaar.data.NasyaLine
import com.raldavia.malyaar.util.DariNumbers
import com.raldavia.malyaar.util.MoneyMath

/**
 * Parses Dari/Persian voice text into [VoiceCommand] values.
 *
 * It handles the common business shapes: sale, expense, payment, nasya,
 * report and rates requests, and confirmation/cancel replies.
 */
object VoiceParser {

    // number words -> value
    private val numberWords = mapOf(
        "" to 0L, "" to 1L, "" to 2L, "" to 3L, "" to 4L, "" to 5L,
        "شش" to 6L, "" to 7L, "" to 8L, "" to 9L, "" to 10L,
        "" to 11L, "" to 12L, "" to 13L, "" to 14L, "" to 15L,
        "" to 16L, "" to 17L, "" to 18L, "" to 19L, "" to 20L,
        "" to 30L, "" to 40L, "" to 50L, "" to 60L,
        "" to 70L, "" to 80L, "" to 90L, "" to 100L,
        "" to 200L, "" to 200L, "" to 300L, "" to 400L,
        "" to 500L, "" to 600L, "" to 700L, "" to 800L,
        "" to 900L, "" to 1000L, "" to 1_000_000L
    )

    private val units = listOf("", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "")

    fun parse(text: String): VoiceCommand {
        val spoken = text.trim()
        if (spoken.isEmpty()) return VoiceCommand.Unknown

        // A reply is read from its first words; a one-word reply must stand whole, so a longer word
        // that begins with it (a name, an amount) is no reply.
        val reply = { words: List<String> -> Regex("^(${words.joinToString("|") { if (' ' in it) it else "$it(?!\\p{L})" }}).*") }
        val confirmWords = listOf("بله", "آه", "آری", "درست است", "اضافه شود", "اضافه کن", "ثبت شود", "سیس", "باشه", "خوب است")
        if (reply(confirmWords).matches(spoken)) return VoiceCommand.Confirm
        val cancelWords = listOf("نه", "نخیر", "رد کن", "غلط است", "نشود", "لغو")
        if (reply(cancelWords).matches(spoken)) return VoiceCommand.Cancel

        val nums = extractNumbers(spoken)

        // Rates
        if (spoken.contains("") && (spoken.contains("") || spoken.contains(""))) {
            return VoiceCommand.Rates
        }
        if (spoken.contains("") && spoken.contains("")) {
            return VoiceCommand.Rates
        }

        // Report
        if (spoken.contains("") || spoken.contains("")) {
            if (spoken.contains("")) return VoiceCommand.Report("")
            if (spoken.contains("")) return VoiceCommand.Report("month")
            return VoiceCommand.Report("today")
        }

        // Payment
        if (spoken.contains("")) {
            val amount = nums.lastOrNull() ?: return VoiceCommand.Unknown
            if (!validAmount(amount)) return VoiceCommand.Unknown
            val name = extractNameBefore(spoken, "")
                ?: extractNameAfter(spoken, "")
                ?: return VoiceCommand.Unknown
            return VoiceCommand.Payment(name, amount)
        }

        // Expense
        if (spoken.contains("") || spoken.contains("") || spoken.contains("")) {
            val amount = nums.firstOrNull() ?: return VoiceCommand.Unknown
            if (!validAmount(amount)) return VoiceCommand.Unknown
            val cat = guessExpenseCategory(spoken)
            return VoiceCommand.Expense(amount, cat)
        }

        // Nasya
        if (spoken.contains("") || spoken.contains("") || spoken.contains("")) {
            val name = extractCustomerName(spoken) ?: return VoiceCommand.Unknown
            val lines = parseNasyaLines(spoken)
            if (lines.isEmpty()) return VoiceCommand.Unknown
            return VoiceCommand.Nasya(name, lines)
        }

        // Sale
        if (spoken.contains("") || spoken.contains("اضافه کن") || spoken.contains("")) {
            val amount = nums.firstOrNull() ?: return VoiceCommand.Unknown
            if (!validAmount(amount)) return VoiceCommand.Unknown
            return VoiceCommand.Sale(amount)
        }

        // A single short amount is treated as a quick sale
        if (nums.size == 1 && spoken.length < 30 && validAmount(nums[0])) {
            return VoiceCommand.Sale(nums[0])
        }

        return VoiceCommand.Unknown
    }

    // ---- helpers ----

    /** Pull every integer amount out of the utterance, handling Persian digits and word numbers. */
    fun extractNumbers(text: String): List<Long> {
        val out = mutableListOf<Long>()
        val tokens = DariNumbers.toFa(text).split(Regex(""))
        // word-number accumulator
        var pending = 0L
        var current = 0L
        var hasCurrent = false

        fun flush() {
            if (hasCurrent) {
                out.add(pending + current)
                pending = 0; current = 0; hasCurrent = false
            }
        }

        for (tRaw in tokens) {
            val t = tRaw.trim(*charArrayOf())
            if (t.isEmpty() || t == "") continue
            // a token made only of Persian digits is parsed as an amount
            val dn = if (t.all { it in '۰'..'۹' }) DariNumbers.parseAmount(t) else null
            if (dn != null) {
                flush()
                out.add(dn)
                continue
            }
            val word = numberWords[t]
            if (word != null) {
                when {
                    word == 100L && current in 1..99 -> {
                        current *= 100L
                    }
                    word >= 1000L -> {
                        pending += (if (current > 0) current * word else word)
                        current = 0
                    }
                    else -> current += word
                }
                hasCurrent = true
                continue
            }
            flush()
        }
        flush()
        return out
    }

    /** Parses the nasya items of an utterance; each segment gives a quantity, an item and a line total. */
    fun parseNasyaLines(text: String): List<NasyaLine> {
        val lines = mutableListOf<NasyaLine>()
        // split the utterance into segments
        val segs = text.substringBefore("").substringBefore("").trim()
            .split("", ",", "")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (seg in segs) {
            val decimals = Regex("[0-9\u06f0-\u06f9\u0660-\u0669]+[\u066b.][0-9\u06f0-\u06f9\u0660-\u0669]+")
                .findAll(seg)
                .mapNotNull { MoneyMath.parseDecimal(it.value) }
                .toList()
            val nums = extractNumbers(seg)
            // need at least qty + total, or a decimal qty
            if (nums.size < 2 && decimals.isEmpty()) continue
            // qty = first decimal, else first number; total = last number
            val qty = decimals.firstOrNull() ?: nums.first().toDouble()
            val amount = nums.lastOrNull() ?: continue
            if (qty <= 0 || !validAmount(amount)) continue
            // item name = leftover text: remove numbers (digits and words) and units
            var itemName = seg
            for (v in nums) itemName = itemName.replaceFirst(DariNumbers.toFa(v.toString()), "")
            itemName = itemName.split(" ").filter { it !in numberWords }.joinToString(" ")
            for (u in units) itemName = itemName.replace(u, "")
            itemName = itemName.replace("", "").trim().trim(*charArrayOf())
            if (itemName.isEmpty()) continue
            lines.add(NasyaLine(itemName, qty, amount))
        }
        return lines
    }

    private fun extractNameBefore(text: String, word: String): String? {
        val idx = text.indexOf(word)
        if (idx <= 0) return null
        val before = text.substring(0, idx).trim()
        return before.split("", ",").lastOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun extractNameAfter(text: String, word: String): String? {
        val idx = text.indexOf(word)
        if (idx < 0) return null
        val after = text.substring(idx + word.length).trim()
        return after.split("", ",", " ").take(2).joinToString(" ").trim().takeIf { it.isNotEmpty() }
    }

    /** First 1-2 non-number, non-unit tokens are assumed to be a customer/item name. */
    private fun extractCustomerName(text: String): String? {
        val words = text.split("", ",").first().trim().split(" ").filter { it.isNotEmpty() }
        // drop everything from the first number or unit onward, keep 1-2 leading words
        val pre = words.takeWhile { tok ->
            DariNumbers.parseAmount(tok) == null && tok !in numberWords && !units.contains(tok)
        }
        val name = pre.take(2).joinToString(" ")
        return name.takeIf { it.isNotEmpty() }
    }

    private fun guessExpenseCategory(text: String): String = when {
        text.contains("") -> ""
        text.contains("") -> ""
        text.contains("") -> ""
        text.contains("") || text.contains("") || text.contains("") -> ""
        text.contains("") || text.contains("") -> "تیل موتر"
        text.contains("") || text.contains("") -> "کردیت موبایل"
        text.contains("") -> ""
        else -> ""
    }

    private fun validAmount(a: Long): Boolean = a in 1..999_999_999

    /** A short Dari label to read back before asking for confirmation. */
    fun confirmText(cmd: VoiceCommand): String = when (cmd) {
        is VoiceCommand.Sale -> "${DariNumbers.money(cmd.amount)} افغانی فروش ثبت شود؟"
        is VoiceCommand.Expense -> "${DariNumbers.money(cmd.amount)} افغانی، ${cmd.category} — درست است؟"
        is VoiceCommand.Payment -> "${DariNumbers.money(cmd.amount)} افغانی از ${cmd.customerName} رسید شد — درست است؟"
        is VoiceCommand.Nasya -> {
            val total = cmd.lines.sumOf { it.lineTotal }
            val list = cmd.lines.joinToString("") {
                "${DariNumbers.toFa(MoneyMath.formatQty(it.qty))} ${it.item}${DariNumbers.money(it.lineTotal)} افغانی"
            }
            "${cmd.customerName}$list${DariNumbers.money(total)} افغانی می\u200cشود. اضافه شود؟"
        }
        is VoiceCommand.Report -> "گزارش را بگویم؟"
        is VoiceCommand.Rates -> "نرخ را بگویم؟"
        else -> "درست است؟"
    }
}
