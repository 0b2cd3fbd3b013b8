/*
 * Checks VoiceParser's pure text handling: confirm and cancel replies read from a phrase's opening
 * words, numbers in every digit script, and the Persian read-back text that confirmText builds for
 * sales, payments and rates.
 */
package com.raldavia.malyaar.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class VoiceParserTest {
    @Test fun repliesToAConfirmationAreReadFromTheirFirstWords() {
        // A leading space and words after the first still count as a confirmation.
        assertEquals(VoiceCommand.Confirm, VoiceParser.parse(" بله، درست است"))
        assertEquals(VoiceCommand.Confirm, VoiceParser.parse("اضافه کن"))
        assertEquals(VoiceCommand.Cancel, VoiceParser.parse("نخیر"))
        assertEquals(VoiceCommand.Cancel, VoiceParser.parse("لغو کن"))
        // A name that begins with a one-word reply is no reply.
        assertNotEquals(VoiceCommand.Cancel, VoiceParser.parse("نهال"))
        assertNotEquals(VoiceCommand.Confirm, VoiceParser.parse("آرین"))
        // Blank input parses as Unknown, not as a reply.
        assertEquals(VoiceCommand.Unknown, VoiceParser.parse("   "))
    }

    @Test fun numbersAreReadInEveryDigitScript() {
        // Arabic-Indic, Persian and Latin digits read alike; a word between them parts two amounts.
        assertEquals(listOf(3L, 4L, 5L), VoiceParser.extractNumbers("٣ و 4 و ۵"))
        assertEquals(emptyList<Long>(), VoiceParser.extractNumbers("هیچ"))
    }

    @Test fun amountsAreReadBackInPersianMoney() {
        // 1250 is grouped with the Arabic thousands separator and written in Persian digits.
        assertEquals("۱٬۲۵۰ افغانی فروش ثبت شود؟", VoiceParser.confirmText(VoiceCommand.Sale(1250)))
        assertEquals("۳۰۰ افغانی از احمد رسید شد — درست است؟",
            VoiceParser.confirmText(VoiceCommand.Payment("احمد", 300)))
        assertEquals("نرخ را بگویم؟", VoiceParser.confirmText(VoiceCommand.Rates))
    }
}
