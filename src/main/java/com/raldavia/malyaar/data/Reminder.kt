/*
 * A shop's reminder text with due date and done flag; serverId and clientRef default to null.
 */
package com.raldavia.malyaar.data

data class Reminder(
    val id: Long = 0,
    val serverId: Long? = null,
    val shopId: Long = 0,
    val text: String = "",
    val dueDate: String = "",
    val done: Boolean = false,
    val clientRef: String? = null
)
