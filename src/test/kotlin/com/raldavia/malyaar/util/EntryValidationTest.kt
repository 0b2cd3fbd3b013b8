/*
 * Pins EntryValidation by example: Afghan mobile numbers, email format, Gmail domains, six-digit
 * PINs, and password rules. passwordMissing lists the failed password rules in a fixed order, and
 * isValidPassword is true exactly when that list is empty. Each failing case passes its input as
 * the assertion message, so a failure names the input.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EntryValidationTest {

    @Test
    fun afghanMobileIs07AndEightDigits() {
        assertTrue(EntryValidation.isValidAfghanMobile("0701234567"))
        // In order: 9 digits, 11 digits, the wrong prefix, the international +93 form, a letter,
        // and empty.
        for (bad in listOf("070123456", "07012345678", "0801234567", "+93701234567", "07012a4567", "")) {
            assertFalse(bad, EntryValidation.isValidAfghanMobile(bad))
        }
    }

    @Test
    fun emailFormatAndGmailDomain() {
        assertTrue(EntryValidation.isValidEmailFormat("a@b.c"))
        // A space, a domain without a dot, a doubled @, and an empty local part.
        for (bad in listOf("a b@c.d", "a@b", "a@@b.c", "@b.c")) {
            assertFalse(bad, EntryValidation.isValidEmailFormat(bad))
        }
        // The domain check ignores case and also accepts googlemail.com.
        assertTrue(EntryValidation.isGmailAddress("Ali@GMail.com"))
        assertTrue(EntryValidation.isGmailAddress("a@googlemail.com"))
        // Extra suffixes, other endings, subdomains and input without an @ are all refused.
        for (bad in listOf("a@gmail.com.fake", "a@gmail.co", "a@mail.gmail.com", "gmail.com")) {
            assertFalse(bad, EntryValidation.isGmailAddress(bad))
        }
    }

    @Test
    fun pinIsExactlySixDigits() {
        // A leading zero is allowed, so the PIN is checked as text rather than as a number.
        assertTrue(EntryValidation.isValidPin("012345"))
        for (bad in listOf("12345", "1234567", "12a456", "")) {
            assertFalse(bad, EntryValidation.isValidPin(bad))
        }
    }

    @Test
    fun passwordNeedsLengthLetterDigitAndSymbol() {
        assertTrue(EntryValidation.isValidPassword("abcd123!"))
        // Persian letters and a Persian digit count. The trailing space is the only other
        // character, so it satisfies the symbol rule.
        assertTrue(EntryValidation.isValidPassword("رمزعبور۱ "))
        val len = "دست\u200cکم ۸ حرف"
        val letter = "یک حرف"
        val digit = "یک رقم"
        val symbol = "یک نماد (مثل @ یا !)"
        // Missing rules come in the order length, letter, digit, symbol; the empty password fails
        // all four.
        val cases = mapOf(
            "abcd123!" to emptyList(),
            "" to listOf(len, letter, digit, symbol),
            "ab1!" to listOf(len),
            "abcdefg!" to listOf(digit),
            "12345678!" to listOf(letter),
            "abcd1234" to listOf(symbol),
        )
        for ((pw, missing) in cases) {
            assertEquals(pw, missing, EntryValidation.passwordMissing(pw))
            assertEquals(pw, missing.isEmpty(), EntryValidation.isValidPassword(pw))
        }
    }
}
