/*
 * Immutable cashbox-close record for one shop, with expected, counted and difference amounts and
 * an optional server id.
 */
package com.raldavia.malyaar.data

data class CashboxClose(
    val id: Long = 0,
    val serverId: Long? = null, val shopId: Long = 0,
    val expected: Long = 0, val counted: Long = 0, val diff: Long = 0,
    val createdAt: String = "", val clientRef: String? = null
)
