/*
 * Immutable holder of plan, months, prices and discount; data-class equality compares every field.
 */
package com.raldavia.malyaar.net

data class Pack(
    val id: String,
    val plan: String,
    val months: Int,
    val priceAfn: Int,
    val fullPriceAfn: Int,
    val discountPct: Int,
    val nameFa: String,
)
