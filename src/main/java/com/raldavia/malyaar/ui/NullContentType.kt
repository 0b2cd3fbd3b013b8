/*
 * Singleton function that accepts any value, ignores it, and always returns null.
 */
package com.raldavia.malyaar.ui

object NullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
