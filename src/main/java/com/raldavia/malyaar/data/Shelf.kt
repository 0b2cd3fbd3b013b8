/*
 * Immutable value for one shelf; every field has a default, so Shelf() builds an empty instance.
 */
package com.raldavia.malyaar.data

data class Shelf(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val name: String = "",
    val minAmount: Long = 0,
    val maxAmount: Long = 0,
    val profitPct: Double? = null,
    val isDeleted: Boolean = false,
    val clientRef: String? = null,
)
