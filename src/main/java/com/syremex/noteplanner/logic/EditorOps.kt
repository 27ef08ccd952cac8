/*
 * Rewrites Markdown text and its selection offsets for editor commands, each function taking an
 * EditState and returning a new one with no side effects. Inline commands (wrap, code, link)
 * splice markers around the sorted selection range. Line commands go through mapLines, which uses
 * lineBounds to find every touched line, rewrites those lines and recomputes the selection.
 * smartNewline and pasteTable compare the states before and after one edit, return null when the
 * change is not a shape they handle, and otherwise return a replacement state. The listHead regex
 * is shared by line toggling, heading cycling and Enter continuation, so changing it changes all
 * three.
 */
package com.syremex.noteplanner.logic

/**
 * Pure text-manipulation helpers for the Markdown editor. Each operation
 * takes EditState values and returns the edited state; nothing touches the UI.
 *
 * start/end are character offsets; start == end is a plain cursor.
 */
object EditorOps {

    // ------------------------------------------------ inline marks (bold/italic/...)

    /**
     * Toggle a symmetrical wrap (**, *, ==, `) around the selection.
     * - Text already carrying the marker just outside the selection: remove it.
     * - Selection itself starts/ends with the marker (e.g. selected over **bold**
     *   or ==mark==): un-wrap it, keeping the inner text selected.
     * - Empty cursor: insert a marker pair and place the cursor between them.
     */
    fun wrap(s: EditState, marker: String): EditState {
        // Start and end may arrive in either order and outside the text, so both are sorted and
        // clamped before any substring call.
        val a = minOf(s.start, s.end).coerceIn(0, s.text.length)
        val b = maxOf(s.start, s.end).coerceIn(0, s.text.length)
        val m = marker.length

        // Case one is markers just outside the selection. In "a **b** c" with "b" selected (a=4,
        // b=5) and marker "**", "**" is found at 2..4 and at 5..7, so both are cut and the
        // selection becomes 2..3, still covering "b".
        if (a >= m && b + m <= s.text.length &&
            s.text.substring(a - m, a) == marker &&
            s.text.substring(b, b + m) == marker &&
            // an italic * is there only when the * runs on both sides are odd (1 or 3); a run of 2 is bold
            (marker != "*" || (s.text.substring(0, a).takeLastWhile { it == '*' }.length % 2 == 1 &&
                s.text.substring(b).takeWhile { it == '*' }.length % 2 == 1))
        ) {
            // Removing the left marker shifts everything after it left by m, which is why both new
            // offsets subtract m.
            val out = s.text.substring(0, a - m) + s.text.substring(a, b) + s.text.substring(b + m)
            return EditState(out, a - m, b - m)
        }

        val inner = s.text.substring(a, b)
        // The 2*m length check stops a selection that is only one marker, such as "**", from
        // matching both startsWith and endsWith on the same characters.
        if (inner.length >= 2 * m && inner.startsWith(marker) && inner.endsWith(marker)) {
            val stripped = inner.substring(m, inner.length - m)
            val out = s.text.substring(0, a) + stripped + s.text.substring(b)
            return EditState(out, a, a + stripped.length)
        }

        // With a bare cursor only one offset is passed, so the cursor lands between the two
        // markers. Otherwise the selection shifts right by m and still covers the same text.
        val out = s.text.substring(0, a) + marker + inner + marker + s.text.substring(b)
        return if (a == b) EditState(out, a + m) else EditState(out, a + m, b + m)
    }

    /**
     * Code shortcut: if the selection spans multiple lines, insert a fenced
     * ``` block; otherwise do a normal single ` wrap.
     */
    fun code(s: EditState): EditState {
        val a = minOf(s.start, s.end)
        val b = maxOf(s.start, s.end)
        val inner = s.text.substring(a, b)
        // Single-line selections, including an empty cursor, reuse wrap with a backtick, so
        // toggling code off works like the other marks.
        if (!inner.contains('\n')) return wrap(s, "`")

        // A newline is added before the fence unless the selection already starts a line, because
        // the fence must begin its own line.
        val lead = if (a > 0 && s.text[a - 1] != '\n') "\n" else ""
        val block = "${lead}```\n$inner\n```\n"
        // The block already ends with a newline, so one leading newline of the following text is
        // dropped to avoid an extra blank line.
        val out = s.text.substring(0, a) + block + s.text.substring(b).let { if (it.startsWith("\n")) it.removePrefix("\n") else it }
        // The inner text stays selected inside the fence.
        val cursor = a + lead.length + 4
        return EditState(out, cursor, cursor + inner.length)
    }

    /** Wikilink shortcut: wrap the selection in [[ ]], or open a link at the cursor. */
    fun link(s: EditState): EditState {
        val a = minOf(s.start, s.end)
        val b = maxOf(s.start, s.end)
        if (a == b) {
            // Empty cursor: only the opening [[ is inserted, with the cursor after it.
            val out = s.text.substring(0, a) + "[[" + s.text.substring(a)
            return EditState(out, a + 2)
        }
        val inner = s.text.substring(a, b)
        val out = s.text.substring(0, a) + "[[" + inner + "]]" + s.text.substring(b)
        // Both offsets move by 2 because only the opening brackets come before the selected text.
        return EditState(out, a + 2, b + 2)
    }

    // ------------------------------------------------ line-level kinds

    private val listHead = Regex("""^(\s*)(- \[[ xX]] |[-*+] |\d+[.)] |> )""")
    /**
     * Group 1 holds one to six hashes, and its length is the level that cycleHeading reads.
     */
    private val headingHead = Regex("""^(#{1,6}) """)

    /** [first .. last) covering every line the selection touches */
    private fun lineBounds(text: String, a: Int, b: Int): Pair<Int, Int> {
        // first is one past the newline before a. On the first line lastIndexOf returns -1, which
        // also gives 0.
        val first = if (a == 0) 0 else text.lastIndexOf('\n', (a - 1).coerceAtLeast(-1)) + 1
        // A selection that ends right after a newline, such as a whole line selected with its
        // break, would otherwise pull in the next line. With "ab\ncd" and 0..3 selected, the
        // anchor steps back to 2, so last is 2 and only "ab" is covered.
        val endAnchor = if (b > a && b > 0 && text.getOrNull(b - 1) == '\n') b - 1 else b
        // last is the next newline at or after the anchor, or the end of the text, so the range
        // never includes that line break.
        val last = text.indexOf('\n', endAnchor).let { if (it < 0) text.length else it }
        return first to last
    }

    /**
     * Transform each line of the selection; on a single line the selection
     * shifts with the edit, otherwise the whole rewritten block is selected.
     */
    private fun mapLines(s: EditState, transform: (Int, String) -> String): EditState {
        val a = minOf(s.start, s.end).coerceIn(0, s.text.length)
        val b = maxOf(s.start, s.end).coerceIn(0, s.text.length)
        val (first, last) = lineBounds(s.text, a, b)
        // Splitting on "\n" keeps empty strings, so blank lines inside the block are transformed
        // too, and the join restores the same number of lines.
        val lines = s.text.substring(first, last).split("\n")
        val newBlock = lines.mapIndexed { i, l -> transform(i, l) }.joinToString("\n")
        val out = s.text.substring(0, first) + newBlock + s.text.substring(last)
        // On a single line the length change is applied to both ends and clamped to the rewritten
        // line. For example, toggling "- x" off with the cursor at 3 gives "x" with delta -2, so
        // the cursor moves to 1.
        if (lines.size == 1) {
            val delta = newBlock.length - lines[0].length
            return EditState(out, (a + delta).coerceIn(first, first + newBlock.length), (b + delta).coerceIn(first, first + newBlock.length))
        }
        return EditState(out, first, first + newBlock.length)
    }

    /**
     * Selection-aware toggle of a line kind (bullets/numbers/check/quote/heading).
     * The structure toggles off only if EVERY selected line already has it,
     * so selecting a mix applies it and repeating removes it.
     */
    fun toggleLine(s: EditState, style: LineStyle): EditState {
        // Decide toggle direction from the original block.
        val a = minOf(s.start, s.end)
        val b = maxOf(s.start, s.end)
        val (first, last) = lineBounds(s.text, a, b)
        val src = s.text.substring(first, last).split("\n")
        // Headings skip the all-or-nothing vote, and each line steps its own level through
        // cycleHeading; blank lines of a multi-line selection stay blank.
        if (style == LineStyle.HEADING) return mapLines(s) { _, line -> if (line.isBlank() && src.size > 1) line else cycleHeading(line) }
        // Blank lines do not vote on the direction. If every line is blank, the whole list is
        // used, and since none has a marker, allHave is false.
        val nonEmpty = src.filter { it.isNotBlank() }.ifEmpty { src }
        // A line with no marker, or with a different kind of marker, makes allHave false, so a
        // mixed selection is converted rather than cleared.
        val allHave = nonEmpty.all { line -> headOf(line)?.let { styleOf(it) == style } == true }

        // n counts only the lines that receive a marker, so numbering stays consecutive past
        // skipped blank lines: three lines with a blank middle become "1.", blank, "2.".
        var n = 0
        return mapLines(s) { _, line ->
            val m = listHead.find(line)
            // An existing marker is replaced rather than stacked, because body starts after it.
            // When no marker matches, only the leading spaces are kept as the indent.
            val indent = m?.groupValues?.get(1) ?: line.takeWhile { it == ' ' }
            val body = if (m != null) line.substring(m.range.last + 1) else line.substring(indent.length)
            when {
                allHave -> indent + body // toggle off: strip the structure
                // Because of the src.size > 1 test, a lone blank line still gets a marker, giving
                // an empty item to type into.
                line.isBlank() && src.size > 1 -> line // leave blank lines blank in a mixed selection
                else -> {
                    n++
                    val head = when (style) {
                        LineStyle.BULLET -> "- "
                        LineStyle.CHECK -> "- [ ] "
                        LineStyle.NUMBER -> "$n. "
                        LineStyle.QUOTE -> "> "
                        // HEADING has already returned above, so this branch
                        // only completes the when.
                        LineStyle.HEADING -> ""
                    }
                    indent + head + body
                }
            }
        }
    }

    /** Cycles plain → # → ## → ### → plain. */
    private fun cycleHeading(line: String): String {
        val m = headingHead.find(line)
        // Levels 3 to 6 fall into else and lose their hashes, so "#### t" also becomes "t".
        val level = m?.groupValues?.get(1)?.length ?: 0
        val body = if (m != null) line.substring(m.range.last + 1) else {
            // Strip any list/quote head first so H applies to plain text.
            val h = listHead.find(line)
            if (h != null) line.substring(h.range.last + 1) else line
        }
        return when (level) {
            0 -> "# $body"
            1 -> "## $body"
            2 -> "### $body"
            else -> body
        }
    }

    /**
     * Group 2 is the marker without its indent, for example "- [x] " or "12. ".
     */
    private fun headOf(line: String): String? =
        listHead.find(line)?.groupValues?.get(2)

    private fun styleOf(head: String): LineStyle = when {
        // This is checked before the bullet case because a checkbox head also starts with "- ".
        head.startsWith("- [") -> LineStyle.CHECK
        head.startsWith(">") -> LineStyle.QUOTE
        head.first().isDigit() -> LineStyle.NUMBER
        else -> LineStyle.BULLET
    }

    // ------------------------------------------------ indent / tables

    fun indent(s: EditState): EditState = mapLines(s) { _, line -> "  $line" }

    /**
     * At most two leading spaces are removed per line, which reverses one indent. Lines with no
     * leading space stay as they are.
     */
    fun outdent(s: EditState): EditState = mapLines(s) { _, line ->
        when {
            line.startsWith("  ") -> line.substring(2)
            line.startsWith(" ") -> line.substring(1)
            else -> line
        }
    }

    /** Insert a fresh 2×2 table on its own paragraph block. */
    fun insertTable(s: EditState): EditState {
        // The table is placed relative to the selection end, not its start.
        val at = maxOf(s.start, s.end)
        val lineEnd = s.text.indexOf('\n', at).let { if (it < 0) s.text.length else it }
        // The line holding at starts after the last newline before at. When at is 0 or there is no
        // such newline, the line starts at 0.
        val lineStart = s.text.lastIndexOf('\n', (at - 1).coerceAtLeast(0)).let { nl ->
            if (at == 0 || nl < 0) 0 else nl + 1
        }
        // A blank current line is replaced by the table, not added after.
        val currentLineBlank = s.text.substring(lineStart, lineEnd).isBlank()
        val table = TableFormat.render(listOf(listOf("", ""), listOf("", "")))
        if (currentLineBlank) {
            val out = s.text.substring(0, lineStart) + table + s.text.substring(lineEnd)
            return EditState(out, lineStart + 2) // cursor into the header row
        }
        // Otherwise the table goes after the current line, separated by a blank line.
        val insert = "\n\n$table"
        val out = s.text.substring(0, lineEnd) + insert + s.text.substring(lineEnd)
        // lineEnd + 4 passes the two inserted newlines and lands two characters into the table,
        // the same offset used in the blank-line case.
        return EditState(out, lineEnd + 4)
    }

    // ------------------------------------------------ smart newline

    /**
     * Decide what Enter should do, given the pre-edit and post-edit states of a
     * single keystroke. Returns null unless the change is one inserted newline
     * on a list, checkbox, quote or table line — anything else is left to the
     * normal input pipeline untouched.
     */
    fun smartNewline(old: EditState, new: EditState): EditState? {
        // Only a single keystroke qualifies: the text is exactly one character longer and neither
        // state has a selection.
        if (new.text.length != old.text.length + 1 || new.hasSelection || old.hasSelection) return null
        val nlAt = new.start - 1
        // The new cursor must sit right after the inserted newline, and the old cursor must be
        // where it was typed.
        if (nlAt < 0 || new.text[nlAt] != '\n' || old.start != nlAt) return null
        // Everything before and after the inserted newline is unchanged.
        if (old.text.substring(0, nlAt) != new.text.substring(0, nlAt)) return null
        if (old.text.substring(nlAt) != new.text.substring(nlAt + 1)) return null

        // line is only the text before the cursor, so when Enter splits a line, only its left part
        // is checked.
        val lineStart = if (nlAt == 0) 0 else old.text.lastIndexOf('\n', nlAt - 1) + 1
        val line = old.text.substring(lineStart, nlAt)
        // Enter on a table line with only blank text after the cursor continues
        // the table with an empty row.
        if (TableFormat.isTableLine(line) &&
            old.text.substring(nlAt).takeWhile { it != '\n' }.isBlank()
        ) {
            // Each column gets one "   |" cell, and nlAt + 3 puts the cursor after "| " inside the
            // first cell.
            val cols = TableFormat.cells(line).size.coerceAtLeast(1)
            val row = "|" + "   |".repeat(cols)
            val out = new.text.substring(0, nlAt + 1) + row + new.text.substring(nlAt + 1)
            return EditState(out, nlAt + 3)
        }
        val m = listHead.find(line) ?: return null
        val indent = m.groupValues[1]
        val head = m.groupValues[2]
        val body = line.substring(m.range.last + 1)

        // Empty item + Enter → end the list (remove the bare marker line). Text after the cursor
        // makes the item non-empty, so it is split into two items below instead.
        if (body.isBlank() && old.text.substring(nlAt).takeWhile { it != '\n' }.isBlank()) {
            // out is built from the old text, so the typed newline is discarded along with the
            // marker. For example, Enter on "- " leaves an empty line with the cursor at
            // lineStart.
            val out = old.text.substring(0, lineStart) + old.text.substring(nlAt)
            return EditState(out, lineStart)
        }

        // Checkboxes always continue unchecked. Numbered heads increment and keep their "." or
        // ")", so "9) a" continues with "10) ". Bullets and quotes repeat unchanged.
        val nextHead = when {
            head.startsWith("- [") -> "- [ ] "
            head.first().isDigit() ->
                head.takeWhile { it.isDigit() }.toIntOrNull().let { n -> "${(n ?: 0) + 1}${head[head.takeWhile { it.isDigit() }.length]} " }
            else -> head
        }
        val insert = indent + nextHead
        val out = new.text.substring(0, nlAt + 1) + insert + new.text.substring(nlAt + 1)
        return EditState(out, nlAt + 1 + insert.length)
    }

    // ------------------------------------------------ paste → table

    /**
     * If a paste inserted a tab-separated block, swap it for a markdown table.
     * Returns the new state plus the index of that table; null when the paste
     * is not a table.
     */
    fun pasteTable(old: EditState, new: EditState): Pair<EditState, Int>? {
        val a = minOf(old.start, old.end)
        val b = maxOf(old.start, old.end)
        // insertedLen is the pasted length: the new text's length minus what remained of the old
        // text once the selection was replaced.
        val insertedLen = new.text.length - (old.text.length - (b - a))
        // Pastes shorter than three characters are never turned into a table.
        if (insertedLen < 3) return null
        // Only the selected span may have changed; the text around it must be unchanged.
        if (new.text.substring(0, a) != old.text.substring(0, a)) return null
        if (new.text.substring(a + insertedLen) != old.text.substring(b)) return null
        val pasted = new.text.substring(a, a + insertedLen)
        // fromTSV decides whether the pasted text is a table. When it returns null, the paste is
        // left as it is.
        val table = TableFormat.fromTSV(pasted) ?: return null

        // Keep table lines out of the prose around them.
        val before = old.text.substring(0, a)
        val after = old.text.substring(b)
        // lead and trail pad the table to a blank line on each side, adding only the newlines that
        // are missing.
        val lead = when {
            before.isEmpty() || before.endsWith("\n\n") -> ""
            before.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        val trail = when {
            after.isEmpty() -> ""
            after.startsWith("\n\n") -> ""
            after.startsWith("\n") -> "\n"
            else -> "\n\n"
        }
        // When the paste is at the very end of the text, the table still ends with one newline.
        val block = lead + table.trimEnd('\n') + trail.ifEmpty { if (after.isEmpty()) "\n" else "" }
        val out = before + block + after
        val tableStartChar = before.length + lead.length
        // The table is matched by its first line number, counted as the newlines before its start
        // in the final text.
        val startLine = out.substring(0, tableStartChar).count { it == '\n' }
        val index = TableFormat.findTables(out).indexOfFirst { it.startLine == startLine }
        // The cursor goes right after the inserted block. If no table starts on that line, the
        // index falls back to 0.
        return EditState(out, before.length + block.length) to index.coerceAtLeast(0)
    }

}
