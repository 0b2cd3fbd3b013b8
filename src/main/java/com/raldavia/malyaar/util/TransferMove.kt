/*
 * Holds a Long amount moved from one string key to another, compared by value.
 */
package com.raldavia.malyaar.util

data class TransferMove(
    val from: String,
    val to: String,
    val amount: Long
)
