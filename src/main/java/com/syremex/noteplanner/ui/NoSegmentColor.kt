/*
 * Ignores its argument and always returns null, using one shared stateless instance.
 */
package com.syremex.noteplanner.ui

internal object NoSegmentColor : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
