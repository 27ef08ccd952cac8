/*
 * Maps each palette button to a display glyph, a label and exactly one EditorOps call. apply takes
 * the current EditState and returns the EditState produced by that call. Line-prefix styles all go
 * through toggleLine with a matching LineStyle.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.logic.EditState
import com.syremex.noteplanner.logic.EditorOps
import com.syremex.noteplanner.logic.LineStyle

/** 팔레트의 서식 동작을 EditorOps 호출로 매핑 */
enum class FormatAction(val glyph: String, val label: String) {
    HEADING("H", "제목"),
    BOLD("B", "굵게"),
    ITALIC("I", "기울임"),
    STRIKE("S", "취소선"),
    MARK("▮", "형광펜"),
    CHECK("☐", "체크리스트"),
    BULLET("•", "글머리표"),
    NUMBER("1.", "번호 목록"),
    QUOTE("❝", "인용"),
    CODE("</>", "코드"),
    TABLE("⊞", "표 넣기"),
    LINK("[[ ]]", "링크"),
    INDENT("⇥", "들여쓰기"),
    OUTDENT("⇤", "내어쓰기");

    /** 액션 → 순수 로직 함수(EditorOps) 호출 */
    fun apply(s: EditState): EditState = when (this) {
        HEADING -> EditorOps.toggleLine(s, LineStyle.HEADING)
        // Inline styles differ only in the delimiter passed to wrap: two asterisks for bold, one
        // for italic, tildes for strike, equals signs for highlight.
        BOLD -> EditorOps.wrap(s, "**")
        ITALIC -> EditorOps.wrap(s, "*")
        STRIKE -> EditorOps.wrap(s, "~~")
        MARK -> EditorOps.wrap(s, "==")
        CHECK -> EditorOps.toggleLine(s, LineStyle.CHECK)
        BULLET -> EditorOps.toggleLine(s, LineStyle.BULLET)
        NUMBER -> EditorOps.toggleLine(s, LineStyle.NUMBER)
        QUOTE -> EditorOps.toggleLine(s, LineStyle.QUOTE)
        // From here on, each action calls its own EditorOps function instead of toggleLine or
        // wrap.
        CODE -> EditorOps.code(s)
        TABLE -> EditorOps.insertTable(s)
        LINK -> EditorOps.link(s)
        INDENT -> EditorOps.indent(s)
        OUTDENT -> EditorOps.outdent(s)
    }
}
