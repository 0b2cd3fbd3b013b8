/*
 * One line of an entry: item, quantity and line total; a Double quantity allows fractions.
 */
package com.raldavia.malyaar.data

data class NasyaLine(val item: String, val qty: Double, val lineTotal: Long)
