package com.raldavia.malyaar.data

/**
 * A completed sale.
 *
 * [serverId] is null until the server knows the sale.
 */
data class Sale(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val amount: Long = 0,
    val shelfId: Long? = null,
    val profit: Long? = null,
    val profitPct: Double? = null,
    val note: String = "",
    val unit: String = "",
    val itemName: String = "",
    val createdAt: String = "",
    val synced: Boolean = false,
    val clientRef: String? = null,
)
