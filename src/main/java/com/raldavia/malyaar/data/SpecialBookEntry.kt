/*
 * Holds one special book entry for a shop; amount and clientRef may be null, and every other field
 * defaults to zero or empty.
 */
package com.raldavia.malyaar.data

data class SpecialBookEntry(
    val id: Long = 0,
    val shopId: Long = 0L,
    val kind: String = "",
    val title: String = "",
    val f1: String = "",
    val f2: String = "",
    val f3: String = "",
    val amount: Long? = null,
    val status: String = "",
    val note: String = "",
    val createdAt: String = "",
    val clientRef: String? = null
)
