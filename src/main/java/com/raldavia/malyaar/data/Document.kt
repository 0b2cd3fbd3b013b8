/*
 * Immutable document record: shop, title, file path, linked type/id; only serverId and clientRef
 * are nullable.
 */
package com.raldavia.malyaar.data

data class Document(
  val id: Long = 0,
  val serverId: Long? = null,
  val shopId: Long = 0,
  val title: String = "",
  val path: String = "",
  val linkedType: String = "",
  val linkedId: Long = 0,
  val createdAt: String = "",
  val clientRef: String? = null,
)
