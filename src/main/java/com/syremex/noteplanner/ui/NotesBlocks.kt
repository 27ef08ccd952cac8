/*
 * Turns a note body into the blocks view mode draws, line by line as NotePdf.items() does: tables
 * from TableFormat.findTables (Table.index is the position in that list), fenced code gathered into
 * one block, then heading, check (NoteText.checklist, so Check.line is what settingChecklist takes),
 * bullet, number, quote, rule, blank and paragraph.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.logic.TableFormat

private val blockHeading = Regex("^(#{1,6})\\s+(.*)$")
private val blockBullet = Regex("^(\\s*)[-*+]\\s+(.*)$")
private val blockNumbered = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")
private val blockQuote = Regex("^>\\s?(.*)$")
private val blockRule = Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$")

/** 노트 본문 → 보기 모드 블록. */
internal fun notesBlocks(content: String): List<NotesBlock> {
    val out = ArrayList<NotesBlock>()
    val tables = TableFormat.findTables(content).withIndex().associateBy { it.value.startLine }
    val checks = NoteText.checklist(content).associateBy { it.line }
    var skipUntil = -1
    // Lines of an open code fence; null outside one.
    var code: MutableList<String>? = null
    for ((i, raw) in content.split("\n").withIndex()) {
        if (i <= skipUntil) continue
        if (raw.trimStart().startsWith("```")) {
            code = if (code == null) mutableListOf() else { out.add(NotesBlock.Code(code.joinToString("\n"))); null }
            continue
        }
        if (code != null) { code.add(raw); continue }
        tables[i]?.let { (index, t) ->
            skipUntil = t.endLine
            out.add(NotesBlock.Table(index, t.rows))
            continue
        }
        val check = checks[i]
        out.add(
            when {
                raw.isBlank() -> NotesBlock.Blank
                blockHeading.matchEntire(raw) != null ->
                    blockHeading.matchEntire(raw)!!.let { NotesBlock.Heading(it.groupValues[1].length, it.groupValues[2]) }
                check != null -> NotesBlock.Check(i, check.done, check.text)
                blockRule.matches(raw) -> NotesBlock.Rule
                blockBullet.matchEntire(raw) != null ->
                    blockBullet.matchEntire(raw)!!.let { NotesBlock.Bullet(it.groupValues[2], it.groupValues[1].length / 2) }
                blockNumbered.matchEntire(raw) != null ->
                    blockNumbered.matchEntire(raw)!!.let { NotesBlock.Numbered(it.groupValues[2], it.groupValues[3]) }
                blockQuote.matchEntire(raw) != null -> NotesBlock.Quote(blockQuote.matchEntire(raw)!!.groupValues[1])
                else -> NotesBlock.Paragraph(raw)
            },
        )
    }
    // An unclosed fence still shows its lines.
    code?.let { out.add(NotesBlock.Code(it.joinToString("\n"))) }
    return out
}
