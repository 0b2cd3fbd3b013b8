/*
 * Immutable named envelope of a shop with a Long balance, default zero.
 */
package com.raldavia.malyaar.data

data class Envelope(
  val id: Long = 0,
  val shopId: Long = 0,
  val name: String = "",
  val balance: Long = 0,
)
