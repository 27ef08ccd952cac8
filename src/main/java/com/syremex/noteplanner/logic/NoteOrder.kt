/*
 * Parses "(i/N)" suffixes off titles, and groupingParts uses them to pull the scattered parts of
 * one split note together. groupingParts makes two passes. The first buckets items by base title
 * and total, and the second emits each bucket once, sorted by index, where its first member
 * appeared.
 */
package com.syremex.noteplanner.logic

/**
 * Ordering of split-note parts. Parts of one long note share a base title and a "(i/N)"
 * suffix (N >= 2). Nothing here persists; the grouping is derived at view time.
 */
object NoteOrder {

    /** A parsed "(i/N)" split suffix. */
    data class Part(val base: String, val index: Int, val total: Int)

    /** The "(i/N)" suffix parsed off [title], or null if it isn't a valid split part. */
    fun part(title: String): Part? {
        if (!title.endsWith(")")) return null
        val open = title.lastIndexOf('(')
        if (open < 0) return null
        /**
         * For "Trip (2/3)" this yields ["2", "3"], while extra slashes make the size check fail.
         */
        val nums = title.substring(open + 1, title.length - 1).split('/')
        if (nums.size != 2) return null
        val i = nums[0].toIntOrNull() ?: return null
        val n = nums[1].toIntOrNull() ?: return null
        /**
         * Rejects a lone part such as "(1/1)" and an out-of-range index such as "(4/3)".
         */
        if (n <= 1 || i !in 1..n) return null
        return Part(title.substring(0, open).trim(), i, n)
    }

    /**
     * [items] (in the caller's order) with each split group's items placed BESIDE each other,
     * part ASCENDING "(1/N)…(N/N)", at the position of the group's first item; no duplicates,
     * items outside a group of two or more keep their place.
     */
    fun <T> groupingParts(items: List<T>, title: (T) -> String): List<T> {
        val groups = LinkedHashMap<String, MutableList<Pair<Int, T>>>()
        for (item in items) {
            val p = part(title(item)) ?: continue
            // The key joins base and total with a unit separator, so "A (1/2)" and "A (1/3)" fall
            // into different groups.
            groups.getOrPut("${p.base}\u001f${p.total}") { mutableListOf() }
                .add(p.index to item)
        }
        // With no group of two or more, the caller's list is returned as it is.
        if (groups.values.none { it.size > 1 }) return items
        val emitted = HashSet<String>()
        val out = ArrayList<T>(items.size)
        for (item in items) {
            val p = part(title(item))
            val key = p?.let { "${it.base}\u001f${it.total}" }
            val group = key?.let { groups[it] }
            if (key == null || group == null || group.size < 2) {
                out.add(item)
            } else if (emitted.add(key)) {
                // The whole group goes out at its first member's position. Later members find
                // their key already in emitted and are skipped, so none repeat.
                out.addAll(group.sortedBy { (i, _) -> i }.map { (_, n) -> n })
            }
        }
        return out
    }
}
