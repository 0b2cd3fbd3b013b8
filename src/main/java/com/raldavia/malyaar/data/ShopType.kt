package com.raldavia.malyaar.data

/**
 * removedSections only filters the defaults, so a section in both lists still appears via
 * extraSections; sections() keeps first-occurrence order.
 */
data class ShopType(
    val id: Int,
    val name: String,
    val group: String,
    val units: List<String>,
    val extraSections: List<ShopSection> = emptyList(),
    val removedSections: List<ShopSection> = emptyList(),
    val alert: String? = null,
    val note: String? = null,
    val shelfSale: Boolean = true
) {
    // Default sections without the removed ones, followed by the extra ones, without duplicates.
    fun sections(): List<ShopSection> = ((DEFAULT_SECTIONS - removedSections) + extraSections).distinct()
}
