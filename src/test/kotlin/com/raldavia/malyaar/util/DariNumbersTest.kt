/*
 * Pins DariNumbers by example: conversion to Persian digits, money with thousand separators, and
 * amount parsing from Latin, Arabic-Indic and Persian digits. It also covers taking the first
 * number out of free text and writing amounts in words with million and thousand groups.
 */
package com.raldavia.malyaar.util

import org.junit.Assert.assertEquals
import org.junit.Test

class DariNumbersTest {

    @Test
    fun toFaAndMoneyWritePersianDigitsAndSeparators() {
        // The Arabic-Indic three is converted along with the Latin digits; other characters are
        // kept as they are.
        assertEquals("۱۲-۳۴ x", DariNumbers.toFa("12-٣4 x"))
        assertEquals("۱٬۲۵۰٬۰۰۰", DariNumbers.money(1_250_000L))
        assertEquals("-۱٬۵۰۰", DariNumbers.money(-1500))
        assertEquals("۰", DariNumbers.money(0))
        assertEquals("تعیین نشده", DariNumbers.moneyOrDash(null))
        assertEquals("۹۹۹", DariNumbers.moneyOrDash(999L))
    }

    @Test
    fun parseAmountReadsAnyDigitsAndDropsSeparatorsAndSpaces() {
        assertEquals(1_250_000L, DariNumbers.parseAmount("۱٬۲۵۰٬۰۰۰"))
        // Spaces and commas are dropped and mixed digit sets are read together, giving 1234.
        assertEquals(1234L, DariNumbers.parseAmount(" 1, 2 ٣٤ "))
        assertEquals(-5L, DariNumbers.parseAmount("-۵"))
        assertEquals(null, DariNumbers.parseAmount("12a"))
        assertEquals(null, DariNumbers.parseAmount(""))
        // Twenty digits is more than Long's 19-digit maximum, so the result is null.
        assertEquals(null, DariNumbers.parseAmount("99999999999999999999"))
    }

    @Test
    fun parseAmountInTextTakesTheFirstNumber() {
        assertEquals(1200L, DariNumbers.parseAmountInText("ab ۱٬۲۰۰ cd"))
        assertEquals(5L, DariNumbers.parseAmountInText("۵ و 7"))
        // Unlike parseAmount("-۵"), the text parser drops the minus and returns 30.
        assertEquals(30L, DariNumbers.parseAmountInText("قیمت -30 افغانی"))
        assertEquals(2500L, DariNumbers.parseAmountInText("x٢,٥٠٠y"))
        assertEquals(null, DariNumbers.parseAmountInText("بدون عدد"))
    }

    @Test
    fun toWordsUsesMillionThousandAndUnitGroups() {
        assertEquals("صفر", DariNumbers.toWords(0))
        assertEquals("۱ میلیون و ۲۵۰ هزار", DariNumbers.toWords(1_250_000))
        assertEquals("۱ میلیون و ۵", DariNumbers.toWords(1_000_005))
        assertEquals("۱۲ هزار و ۳۴۵", DariNumbers.toWords(12_345))
        // Million is the largest group, so 2,500,000,000 becomes 2500 million.
        assertEquals("۲۵۰۰ میلیون", DariNumbers.toWords(2_500_000_000))
        assertEquals("منفی ۷", DariNumbers.toWords(-7))
    }
}
