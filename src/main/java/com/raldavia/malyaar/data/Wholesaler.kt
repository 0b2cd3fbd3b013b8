package com.raldavia.malyaar.data

/**
 * Wholesaler (عمده‌فروش) with its local id, optional server id and client reference.
 */
data class Wholesaler(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,           // شاپ دخلدار (multi-shop)
    val name: String = "",
    val place: String = "",   // محل سکونت / آدرس (free text)
    val clientRef: String? = null,
)
