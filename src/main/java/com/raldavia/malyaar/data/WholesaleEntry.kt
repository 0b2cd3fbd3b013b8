package com.raldavia.malyaar.data

/**
 * Wholesale book ledger entry. [kind] defaults to گرفتم. [dueText] is the
 * free-form date text of the promised payment, [balanceAfter] the wholesaler's
 * running balance right after this entry.
 */
data class WholesaleEntry(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,           // شاپ دخلدار (multi-shop)
    val wholesalerId: Long = 0,
    val kind: String = "گرفتم",
    val lines: List<NasyaLine> = emptyList(),
    val total: Long = 0,
    val balanceAfter: Long = 0,
    val dueText: String = "",
    val createdAt: String = "",
    val synced: Boolean = false,
    val clientRef: String? = null,
)
