/*
 * Converts between GitHub-style pipe tables in note text and lists of cell rows. findTables scans
 * the text line by line, skipping fenced code, and treats a pipe line followed by a separator row
 * as the start of a table. parse and cells turn those lines into rows, and render writes rows back
 * with columns padded by display width. replaceTable swaps one located table for a freshly
 * rendered block, tableIndexAt maps a character offset to a table, and fromTSV feeds pasted
 * tab-separated text into render.
 */
package com.syremex.noteplanner.logic

/**
 * A modest Markdown-table model: parse/render GFM pipe tables while the
 * underlying note stays plain Markdown.
 *
 * - Column widths count CJK/full-width glyphs as 2 columns so rendered
 *   tables stay aligned in a monospace preview.
 * - Column alignment (`:--`, `--:`) is not modeled: a table re-saved
 *   through [replaceTable] normalizes to left alignment.
 */
object TableFormat {

    /** A parsed table region: line indices `[startLine..endLine]` inclusive. */
    data class Table(val startLine: Int, val endLine: Int, val rows: List<List<String>>)

    /**
     * Matches one separator cell: optional colons around one or more dashes, such as ":--", "---:"
     * or "-".
     */
    private val separatorCell = Regex("""^\s*:?-{1,}:?\s*$""")

    /** True if the line looks like `| a | b |` (pipe at both ends). */
    fun isTableLine(line: String): Boolean {
        val t = line.trim()
        /**
         * The minimum length of 2 rejects a lone "|", where the first and last character would be
         * the same pipe.
         */
        return t.length >= 2 && t.startsWith("|") && t.endsWith("|")
    }

    /** True for the `|---|---|` delimiter row. */
    fun isSeparator(line: String): Boolean =
        isTableLine(line) && cells(line).all { separatorCell.matches(it) }

    /**
     * Splits a table line into trimmed cells. Honors `\|` escapes; drops the
     * outer leading/trailing pipe.
     */
    fun cells(line: String): List<String> {
        val trimmed = line.trim()
        // Strip at most one leading and one trailing pipe.
        val stripped = if (trimmed.startsWith("|")) trimmed.substring(1) else trimmed
        // A trailing "\|" is an escaped pipe belonging to the last cell, so it is kept for the
        // loop to unescape; for example "| a | b\|" yields the cells "a" and "b|".
        val body = if (stripped.endsWith("|") && !stripped.endsWith("\\|")) {
            stripped.dropLast(1)
        } else {
            stripped
        }

        val out = ArrayList<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < body.length) {
            val c = body[i]
            // A backslash escapes only a following pipe; any other backslash is kept as a literal
            // character.
            if (c == '\\' && i + 1 < body.length && body[i + 1] == '|') {
                cur.append('|'); i += 2; continue
            }
            if (c == '|') {
                out.add(cur.toString().trim()); cur.setLength(0); i++; continue
            }
            cur.append(c); i++
        }
        // The last cell is always added, even when empty, so "| a | |" yields ["a", ""].
        out.add(cur.toString().trim())
        return out
    }

    /**
     * Clipboard TSV (tab-separated) → rendered pipe table, or null when not
     * every line contains a tab.
     */
    fun fromTSV(pasted: String): String? {
        val lines = pasted.replace("\r\n", "\n").replace('\r', '\n')
            .trimEnd('\n').split("\n")
        // split never returns an empty list, so an empty paste becomes [""], which has no tab and
        // returns null.
        if (lines.isEmpty() || lines.any { '\t' !in it }) return null
        return render(lines.map { line -> line.split('\t').map { it.trim() } })
    }

    /** Parses table lines (header at index 0, separator dropped) into rows. */
    fun parse(lines: List<String>): List<List<String>> =
        lines.filter { isTableLine(it) && !isSeparator(it) }.map(::cells)

    /** Renders rows (row 0 = header) into a table block with `\n` line ends. */
    fun render(rows: List<List<String>>): String {
        if (rows.isEmpty()) return ""
        // Short rows are padded with empty cells up to the longest row. The floor of 1 means rows
        // that are all empty still render as a single column.
        val cols = rows.maxOf { it.size }.coerceAtLeast(1)
        val grid = rows.map { r ->
            List(cols) { c -> (r.getOrNull(c) ?: "").replace("\n", " ").replace("|", "\\|") }
        }
        // Pad each column to its widest cell, with a floor of 3.
        val widths = List(cols) { c -> maxOf(3, grid.maxOf { width(it[c]) }) }

        fun line(cells: List<String>) =
            "| " + cells.mapIndexed { i, s -> s + " ".repeat(widths[i] - width(s)) }
                .joinToString(" | ") + " |"

        return buildString {
            append(line(grid[0])).append('\n')
            // The separator's dashes match each column width, so the header, separator and body
            // rows line up.
            append("| ").append(widths.joinToString(" | ") { "-".repeat(it) }).append(" |\n")
            for (r in grid.drop(1)) append(line(r)).append('\n')
        }
    }

    /** Display width: CJK/full-width glyphs occupy 2 columns. */
    fun width(s: String): Int = s.sumOf { ch ->
        val c = ch.code
        // Each UTF-16 char is measured on its own, so the two halves of a surrogate pair count as
        // 1 column each.
        if (c in 0x1100..0x115F || c in 0x2E80..0xA4CF || c in 0xAC00..0xD7A3 ||
            c in 0xF900..0xFAFF || c in 0xFE30..0xFE4F || c in 0xFF00..0xFF60 ||
            c in 0xFFE0..0xFFE6) 2 else 1
    }

    /** Finds tables outside fenced code blocks. */
    fun findTables(text: String): List<Table> {
        val lines = text.split("\n")
        val out = ArrayList<Table>()
        var i = 0
        var inCode = false
        while (i < lines.size) {
            // A fence line only toggles the code state and is never part of a table. An unclosed
            // fence hides every table after it.
            if (lines[i].trimStart().startsWith("```")) { inCode = !inCode; i++; continue }
            // The header must be directly followed by a separator row. The table then runs through
            // every consecutive pipe line after the separator.
            if (!inCode && isTableLine(lines[i]) && i + 1 < lines.size &&
                isSeparator(lines[i + 1])
            ) {
                var j = i + 2
                while (j < lines.size && isTableLine(lines[j])) j++
                out.add(Table(i, j - 1, parse(lines.subList(i, j))))
                // Scanning resumes after the table's last line, so its body rows are never
                // re-tested as headers.
                i = j
            } else i++
        }
        return out
    }

    /** Replaces the `index`-th table (in [findTables] order) with [rows]. */
    fun replaceTable(text: String, index: Int, rows: List<List<String>>): String {
        // An out-of-range index leaves the text unchanged.
        val t = findTables(text).getOrNull(index) ?: return text
        val lines = text.split("\n").toMutableList()
        // Empty rows, or rows that are all empty lists, delete the table's lines outright. The
        // trailing newline is trimmed so that no blank line is inserted.
        val rendered = if (rows.isEmpty() || rows.all { it.isEmpty() }) emptyList()
        else render(rows).trimEnd('\n').split("\n")
        // Lines are removed from the end backwards so that the indices still to be removed stay
        // valid.
        for (k in t.endLine downTo t.startLine) lines.removeAt(k)
        lines.addAll(t.startLine, rendered)
        return lines.joinToString("\n")
    }

    /** Which table (if any) contains char [offset]. */
    fun tableIndexAt(text: String, offset: Int): Int? {
        val line = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
        return findTables(text).indexOfFirst { line in it.startLine..it.endLine }
            .takeIf { it >= 0 }
    }
}
