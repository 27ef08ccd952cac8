/*
 * Styles markdown source in place for display: only span styles are added and the characters stay
 * unchanged, so the identity offset mapping holds between source and shown text. The text is split
 * into lines while a running offset turns line positions into absolute ones. A code-fence flag
 * carries over from line to line. Each other line gets at most one block style (table, rule,
 * heading, checkbox, quote or list marker), then inline patterns on top. Equality over colors and
 * typography lets equal instances count as the same transformation.
 */
package com.syremex.noteplanner.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.syremex.noteplanner.logic.TableFormat

private val hlRule = Regex("""^\s*(?:-{3,}|\*{3,}|_{3,})\s*$""")
private val hlHeading = Regex("""^(#{1,6})\s+""")
private val hlCheck = Regex("""^\s*[-*+]\s+\[([ xX])]\s?""")
private val hlList = Regex("""^\s*(?:[-*+]|\d+[.)])\s+""")
private val hlLink = Regex("""\[\[[^\[\]\n]+]]""")
private val hlTag = Regex("""(?:^|[\s(])(#[\p{L}\p{N}_\-/]+)""")
private val hlBold = Regex("""\*\*[^*\n]+\*\*""")
// 굵게(**…**) 안의 별표와는 맞지 않는다.
private val hlItalic = Regex("""(?<![*\w])\*(?![\s*])[^*\n]+?(?<![\s*])\*(?![*\w])""")
private val hlStrike = Regex("""~~[^~\n]+~~""")
private val hlMark = Regex("""==[^=\n]+==""")
private val hlCode = Regex("""`[^`\n]+`""")

/** Markdown styling of the note's source lines. */
class NotesMarkdownHighlight(
    private val t: MonoColors,
    private val type: NoteTypography = NoteTypography(NoteFont.SYSTEM, 15, 1.8f),
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val s = text.text
        val b = AnnotatedString.Builder(s)
        val muted = SpanStyle(color = t.muted)
        val faint = SpanStyle(color = t.muted.copy(alpha = 0.45f))
        val mono = SpanStyle(fontFamily = FontFamily.Monospace, background = t.sel)

        // Line by line: tables, rules, headings, checkboxes, lists, code blocks.
        var offset = 0
        var inCode = false
        for (line in s.split("\n")) {
            val ls = offset
            val le = offset + line.length
            // The +1 covers the "\n" removed by split; for "ab\nc" the first line spans 0 until 2
            // and the second 3 until 4.
            offset += line.length + 1
            // A fence line flips the flag, so an unclosed fence leaves every following line in
            // code style up to the end of the text.
            if (line.trimStart().startsWith("```")) {
                inCode = !inCode
                b.addStyle(SpanStyle(color = t.muted.copy(alpha = 0.6f), fontFamily = FontFamily.Monospace), ls, le)
                continue
            }
            // Lines inside a block skip all other styling, inline passes included, because of the
            // continue.
            if (inCode) {
                b.addStyle(mono, ls, le)
                continue
            }
            if (TableFormat.isTableLine(line)) {
                // Tables: monospace + a fixed content font size.
                b.addStyle(
                    SpanStyle(fontFamily = FontFamily.Monospace, fontSize = type.size.sp),
                    ls, le,
                )
                if (TableFormat.isSeparator(line)) {
                    faintRange(b, faint, ls, le)
                } else {
                    // Escaped pipes ("\|") are content and keep the normal style.
                    line.forEachIndexed { i, c ->
                        if (c == '|' && line.getOrNull(i - 1) != '\\') {
                            faintRange(b, faint, ls + i, ls + i + 1)
                        }
                    }
                }
                continue
            }
            // Rule lines get no heading, list or inline styling.
            if (hlRule.matches(line)) {
                faintRange(b, faint, ls, le)
                continue
            }
            val m = hlHeading.find(line)
            // The checkbox pattern is tried only when no heading matched, so a heading never also
            // gets checkbox styling.
            val cb = if (m == null) hlCheck.find(line) else null
            if (m != null) {
                // The length of the first captured group picks the heading size through headingSp.
                val level = m.groupValues[1].length
                b.addStyle(
                    SpanStyle(fontSize = type.headingSp(level), fontWeight = FontWeight.SemiBold),
                    ls, le,
                )
                faintRange(b, faint, ls, ls + m.value.length)
            } else if (cb != null) {
                b.addStyle(muted, ls, ls + cb.value.length)
                // Any mark other than a single space strikes through and mutes the text after the
                // checkbox prefix.
                if (cb.groupValues[1] != " ") {
                    b.addStyle(
                        SpanStyle(color = t.muted, textDecoration = TextDecoration.LineThrough),
                        ls + cb.value.length, le,
                    )
                }
            } else if (line.startsWith(">")) {
                b.addStyle(muted, ls, le)
                faintRange(b, faint, ls, ls + 1)
            } else {
                hlList.find(line)?.let { b.addStyle(muted, ls, ls + it.value.length) }
            }

            // Match ranges are relative to the line and inclusive, so each style adds ls and uses
            // last + 1 as the exclusive end; a match at 3..7 in a line starting at 10 styles 13
            // until 18.
            fun inline(re: Regex, block: (IntRange, MatchResult) -> Unit) {
                re.findAll(line).forEach { block(it.range, it) }
            }
            inline(hlLink) { r, _ -> b.addStyle(SpanStyle(color = t.accent), ls + r.first, ls + r.last + 1) }
            inline(hlTag) { _, res ->
                res.groups[1]?.let { g -> b.addStyle(SpanStyle(color = t.accent), ls + g.range.first, ls + g.range.last + 1) }
            }
            inline(hlBold) { r, _ ->
                b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), ls + r.first, ls + r.last + 1)
                // Two characters at each end are faded; for a match at 0..4 that is 0 until 2 and
                // 3 until 5.
                faintRange(b, faint, ls + r.first, ls + r.first + 2)
                faintRange(b, faint, ls + r.last - 1, ls + r.last + 1)
            }
            inline(hlItalic) { r, _ ->
                b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), ls + r.first, ls + r.last + 1)
                faintRange(b, faint, ls + r.first, ls + r.first + 1)
                faintRange(b, faint, ls + r.last, ls + r.last + 1)
            }
            inline(hlStrike) { r, _ ->
                b.addStyle(SpanStyle(color = t.muted, textDecoration = TextDecoration.LineThrough), ls + r.first, ls + r.last + 1)
                faintRange(b, faint, ls + r.first, ls + r.first + 2)
                faintRange(b, faint, ls + r.last - 1, ls + r.last + 1)
            }
            inline(hlMark) { r, _ ->
                b.addStyle(SpanStyle(background = t.accentSoft), ls + r.first + 2, ls + r.last - 1)
                faintRange(b, faint, ls + r.first, ls + r.first + 2)
                faintRange(b, faint, ls + r.last - 1, ls + r.last + 1)
            }
            inline(hlCode) { r, _ ->
                b.addStyle(mono, ls + r.first, ls + r.last + 1)
                faintRange(b, faint, ls + r.first, ls + r.first + 1)
                faintRange(b, faint, ls + r.last, ls + r.last + 1)
            }
        }
        return TransformedText(b.toAnnotatedString(), OffsetMapping.Identity)
    }

    override fun equals(other: Any?) = other is NotesMarkdownHighlight && other.t == t && other.type == type
    override fun hashCode() = t.hashCode() * 31 + type.hashCode()

    private fun faintRange(b: AnnotatedString.Builder, faint: SpanStyle, from: Int, to: Int) {
        // Empty or inverted ranges are skipped instead of being passed to addStyle.
        if (to > from) b.addStyle(faint, from, to)
    }
}
