/*
 * Immutable customer record for one shop, with number, name, phone, an active flag (true by
 * default) and an optional server id.
 */
package com.raldavia.malyaar.data

data class Customer(
    val id: Long = 0,
    val serverId: Long? = null, val shopId: Long = 0, val number: Int = 0,
    val name: String = "", val phone: String = "", val active: Boolean = true,
    val clientRef: String? = null
)
