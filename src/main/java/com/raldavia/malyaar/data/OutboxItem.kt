/*
 * Queued request: method, path and JSON body text, with a try count starting at zero.
 */
package com.raldavia.malyaar.data

data class OutboxItem(
    val id: Long = 0,
    val method: String,
    val path: String,
    val bodyJson: String,
    val tries: Int = 0
)
