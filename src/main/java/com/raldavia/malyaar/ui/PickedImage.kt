package com.raldavia.malyaar.ui

/**
 * Generated equals and hashCode compare bytes by array reference, not content.
 */
private data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mime: String,
)
