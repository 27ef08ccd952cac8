/*
 * Pulls structure out of plain note text with regular expressions: wiki links, hashtags, headings
 * and checklist items, plus a one-line excerpt. Every function is stateless and splits on "\n", so
 * the line indices returned by headings and checklist are the ones settingChecklist expects. Links
 * and tags are deduplicated case-insensitively but keep the spelling and order of their first
 * occurrence.
 */
package com.syremex.noteplanner.logic

/** Extracts structure from note text: [[links]], #tags, headings, checklists. */
object NoteText {
    private val linkRegex = Regex("\\[\\[([^\\[\\]\\n]+)\\]\\]")
    /**
     * A tag must start the line or follow whitespace or "(", so "a#b" yields nothing; the body
     * takes letters, digits, "_", "-" and "/".
     */
    private val tagRegex = Regex("(?:^|[\\s(])#([\\p{L}\\p{N}_\\-/]+)")
    /**
     * Used with matchEntire, so a line counts only if it is one to three "#" then whitespace;
     * "#### x" and "#tag" do not.
     */
    private val headingRegex = Regex("(#{1,3})\\s+(.+)")
    /**
     * Indentation before the marker is allowed; "- [x] Buy" gives box "x" and text "Buy".
     */
    private val checklistRegex = Regex("\\s*[-*]\\s+\\[([ xX])\\]\\s*(.*)")
    private val checkboxRegex = Regex("\\[[ xX]\\]")

    /** Whitespace as in Swift: tab and the space-separator characters. */
    private fun isSwiftWhitespace(c: Char): Boolean =
        c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

    private fun String.trimWhitespaces(): String = trim { isSwiftWhitespace(it) }

    private fun isNumber(c: Char): Boolean =
        when (Character.getType(c)) {
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

    data class Heading(val level: Int, val title: String, val line: Int)
    data class ChecklistItem(val line: Int, val done: Boolean, val text: String)

    /** Titles of linked notes [[...]], without duplicates (in order of appearance). */
    fun links(text: String): List<String> {
        val result = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (m in linkRegex.findAll(text)) {
            val title = m.groupValues[1].trimWhitespaces()
            // seen holds lowercased titles, so "[[Plan]]" then "[[plan]]" keeps only "Plan"; blank
            // titles are dropped.
            if (title.isNotEmpty() && seen.add(title.lowercase())) result.add(title)
        }
        return result
    }

    /** Tags #word without duplicates; tags made only of digits are skipped. */
    fun tags(text: String): List<String> {
        val result = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Matching per line lets "^" catch a tag at the start of every line, not just of the whole
        // text.
        for (line in text.split("\n")) {
            for (m in tagRegex.findAll(line)) {
                val tag = m.groupValues[1]
                // "#123" is skipped, but "#1a" is kept.
                if (tag.all { isNumber(it) }) continue
                if (seen.add(tag.lowercase())) result.add(tag)
            }
        }
        return result
    }

    fun headings(text: String): List<Heading> {
        val out = mutableListOf<Heading>()
        for ((index, line) in text.split("\n").withIndex()) {
            val m = headingRegex.matchEntire(line) ?: continue
            out.add(Heading(m.groupValues[1].length, m.groupValues[2].trimWhitespaces(), index))
        }
        return out
    }

    fun checklist(text: String): List<ChecklistItem> {
        val out = mutableListOf<ChecklistItem>()
        for ((index, line) in text.split("\n").withIndex()) {
            val m = checklistRegex.matchEntire(line) ?: continue
            // Any box other than a space counts as done; the text is kept untrimmed.
            out.add(ChecklistItem(index, m.groupValues[1] != " ", m.groupValues[2]))
        }
        return out
    }

    /** Toggles the checkbox in a checklist item line. */
    fun settingChecklist(text: String, line: Int, done: Boolean): String {
        val lines = text.split("\n").toMutableList()
        if (line !in lines.indices) return text
        // Only the first box on the line changes; a bad index or a line without a box returns the
        // text unchanged.
        val m = checkboxRegex.find(lines[line]) ?: return text
        lines[line] = lines[line].replaceRange(m.range, if (done) "[x]" else "[ ]")
        return lines.joinToString("\n")
    }

    /** If the item is a link [[Note]], returns its title. */
    fun linkedTitle(checklistText: String): String? {
        // Matches only when the whole trimmed item is one link, so "see [[A]]" gives null; unlike
        // links, the title is not trimmed.
        val m = linkRegex.matchEntire(checklistText.trimWhitespaces()) ?: return null
        return m.groupValues[1]
    }

    /** Short summary: the first non-empty line without markers. */
    fun excerpt(text: String): String {
        for (raw in text.split("\n")) {
            if (raw.isEmpty()) continue
            var line = raw.trimWhitespaces()
            // Strips heading, list and checkbox markers, then bold and code marks, so "- [ ]
            // **Call** Bob" gives "Call Bob".
            line = line.replace(Regex("^#{1,6}\\s+"), "")
            line = line.replace(Regex("^[-*]\\s+(\\[[ xX]\\]\\s*)?"), "")
            line = line.replace(Regex("\\*\\*|__|`"), "")
            if (line.isNotEmpty()) return line
        }
        return ""
    }
}
