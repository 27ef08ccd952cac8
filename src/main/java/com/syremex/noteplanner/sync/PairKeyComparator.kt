/*
 * Orders pairs by their String key alone and ignores the values.
 */
package com.syremex.noteplanner.sync

class PairKeyComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(a.first, b.first)
}
