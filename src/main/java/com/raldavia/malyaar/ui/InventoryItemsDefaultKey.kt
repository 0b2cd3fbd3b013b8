/*
 * A key function that returns null for every item.
 */
package com.raldavia.malyaar.ui

object InventoryItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
