/*
 * Holds one feedback ticket as FeedbackApi returns it; lookupKey and createdAt default to empty.
 */
package com.raldavia.malyaar.net

data class FeedbackOut(
    val id: String,
    val type: String,
    val status: String,
    val answer: String,
    val lookupKey: String = "",
    val createdAt: String = "",
)
