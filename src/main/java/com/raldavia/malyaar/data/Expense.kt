package com.raldavia.malyaar.data

/** An expense of a shop, with its category and payment method. */
data class Expense(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val amount: Long = 0,
    val category: String = "متفرقه",
    val method: String = "cash",
    val createdAt: String = "",
    val synced: Boolean = false,
    val clientRef: String? = null,
)
