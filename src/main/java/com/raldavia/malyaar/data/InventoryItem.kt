package com.raldavia.malyaar.data

/** An inventory item of a shop. */
data class InventoryItem(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val name: String = "",
    val unit: String = "دانه",
    val qty: Double = 0.0,
    val lowLimit: Double? = null,
    val expiry: String? = null,
    val buyPrice: Long? = null,
    val sellPrice: Long? = null,
    val clientRef: String? = null,
)
