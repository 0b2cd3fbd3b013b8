package com.raldavia.malyaar.data

/**
 * Report figures for one date range.
 */
data class ReportData(
    val range: String = "7d",
    val sales: Long = 0,
    val profitKnown: Long = 0,
    val salesCount: Int = 0,
    val expenses: Long = 0,

    /** Udhaar activity in the same range. */
    val nasyaGiven: Long = 0,
    val nasyaReceived: Long = 0,
    val nasyaForgiven: Long = 0,

    /** Sales of the previous range. */
    val prevSales: Long = 0,

    /** Best shelf by name + its sales total in the range. */
    val bestShelf: String? = null,
    val bestShelfTotal: Long = 0,

    /** Top outstanding debtor (name + number + balance). */
    val topDebtorName: String? = null,
    val topDebtorNumber: Int? = null,
    val topDebtorBalance: Long = 0,
)
