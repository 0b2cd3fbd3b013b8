package com.raldavia.malyaar.data

/** A movement of money from one envelope to another. */
data class EnvelopeMove(
    val id: Long = 0,
    val shopId: Long = 0,
    val fromName: String = "",
    val toName: String = "",
    val amount: Long = 0,
    val createdAt: String = "",
    val clientRef: String? = null,
)
