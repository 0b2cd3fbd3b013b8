/*
 * Immutable record of one customer's entry in a shop: its lines, total, resulting balance and sync
 * state.
 */
package com.raldavia.malyaar.data

/**
 * Every field has a default, so callers may omit any.
 */
data class NasyaEntry(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val customerId: Long = 0,
    val kind: String = "برد",
    val lines: List<NasyaLine> = emptyList(),
    val total: Long = 0,
    val balanceAfter: Long = 0,
    val dueText: String = "",
    val createdAt: String = "",
    val synced: Boolean = false,
    val clientRef: String? = null
)
