/*
 * Buy and sell figures for one currency, with update text and note; no field has a default.
 */
package com.raldavia.malyaar.data

data class Rate(
    val currency: String,
    val buy: Double,
    val sell: Double,
    val updatedAt: String,
    val note: String
)
