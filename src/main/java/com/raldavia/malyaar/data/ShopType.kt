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
    val automaticSections: List<ShopSection> = emptyList(),
    val hiddenSections: List<ShopSection> = emptyList(),
    val summaryHint: String? = null,
    val note: String? = null,
    val shelfSale: Boolean = true
) {
    // The catalogue names them as automatic, hidden and hint; the screens read them under these names.
    val extraSections: List<ShopSection> get() = automaticSections
    val removedSections: List<ShopSection> get() = hiddenSections
    val alert: String? get() = summaryHint
    // Default sections without the removed ones, followed by the extra ones, without duplicates.
    fun sections(): List<ShopSection> = ((DEFAULT_SECTIONS - removedSections) + extraSections).distinct()
}
