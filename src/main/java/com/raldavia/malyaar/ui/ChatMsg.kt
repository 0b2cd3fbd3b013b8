package com.raldavia.malyaar.ui

/**
 * Being a data class, two messages are equal only when fromMe and text both match.
 */
private data class ChatMsg(val fromMe: Boolean, val text: String)
