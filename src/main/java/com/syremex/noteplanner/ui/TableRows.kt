/*
 * Edits a table held as a list of rows of cell strings. Every operation first normalizes the input
 * to a rectangle and builds a new list.
 */
package com.syremex.noteplanner.ui

// ════════════════════════════════════════════════════════════════
//  표 에디터 모델 (행×열 문자열 목록)
// ════════════════════════════════════════════════════════════════

object TableRows {
    /** 직사각형 보정: 모든 행을 최대 열 수로 패딩 */
    fun normalized(rows: List<List<String>>): List<List<String>> {
        // Empty input gives one row with one empty cell, [[""]]. Ragged input is padded, so
        // [["a"],["b","c"]] becomes [["a",""],["b","c"]].
        val cols = (rows.maxOfOrNull { it.size } ?: 1).coerceAtLeast(1)
        val source = rows.ifEmpty { listOf(listOf("")) }
        return source.map { r -> List(cols) { c -> r.getOrNull(c) ?: "" } }
    }

    // 범위를 벗어난 r·c 는 아무것도 바꾸지 않는다
    fun set(rows: List<List<String>>, r: Int, c: Int, value: String): List<List<String>> {
        return normalized(rows).mapIndexed { i, row ->
            if (i == r) row.mapIndexed { j, v -> if (j == c) value else v } else row
        }
    }

    fun insertRow(rows: List<List<String>>, at: Int): List<List<String>> {
        val n = normalized(rows).toMutableList()
        // n[0] always exists because normalized never returns an empty list. Since at is clamped,
        // insertRow(rows, 99) appends a row.
        val cols = n[0].size
        n.add(at.coerceIn(0, n.size), List(cols) { "" })
        return n
    }

    fun insertCol(rows: List<List<String>>, at: Int): List<List<String>> =
        normalized(rows).map { r ->
            r.toMutableList().also { list -> list.add(at.coerceIn(0, list.size), "") }
        }

    /**
     * An out-of-range at keeps every row, while deleting the only row returns an empty list.
     */
    fun deleteRow(rows: List<List<String>>, at: Int): List<List<String>> =
        normalized(rows).filterIndexed { i, _ -> i != at }

    fun deleteCol(rows: List<List<String>>, at: Int): List<List<String>> {
        val n = normalized(rows).map { r -> r.filterIndexed { c, _ -> c != at } }
        // Removing the last remaining column returns emptyList rather than rows with no cells.
        return if (n.firstOrNull()?.isNotEmpty() == true) n else emptyList()
    }
}
