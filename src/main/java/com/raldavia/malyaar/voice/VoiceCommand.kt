package com.raldavia.malyaar.voice

import com.raldavia.malyaar.data.NasyaLine

/**
 * Outcome of parsing one utterance. Anything that cannot be classified
 * comes back as [Unknown].
 */
sealed class VoiceCommand {
    /**
     * Amounts are whole-number Longs, and a missing note defaults to an empty string.
     */
    data class Sale(val amount: Long, val note: String = "") : VoiceCommand()
    data class Expense(val amount: Long, val category: String) : VoiceCommand()
    data class Payment(val customerName: String, val amount: Long) : VoiceCommand()
    data class Nasya(val customerName: String, val lines: List<NasyaLine>) : VoiceCommand()
    data class Report(val range: String) : VoiceCommand()
    object Rates : VoiceCommand()

    /** Positive / negative answers used by the confirmation step. */
    object Confirm : VoiceCommand()
    object Cancel : VoiceCommand()

    /**
     * Single shared fallback for any utterance that no other case classifies.
     */
    object Unknown : VoiceCommand()
}
