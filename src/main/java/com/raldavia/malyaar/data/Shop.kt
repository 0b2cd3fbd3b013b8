/*
 * Holds one shop's details as an immutable value; every field has a default, so Shop() needs no
 * arguments.
 */
package com.raldavia.malyaar.data

/**
 * A new Shop has id 0, no serverId, no lastCloseAt and a zero cashboxOpening.
 */
data class Shop(
    val id: Long = 0,
    val serverId: Long? = null,
    val name: String = "",
    val kind: String = "دکان",
    val kindCustom: String = "",
    val province: String = "کابل",
    val area: String = "",
    val businessMode: String = "پرچون",
    val agentName: String = "حساب\u200cدار",
    val ownerName: String = "",
    val cashboxOpening: Long = 0,
    val lastCloseAt: String? = null
)
