/*
 * 보기 모드: the note body drawn as NotesBlocks. A check ticks through NoteText.settingChecklist, a
 * table cell is edited in place (Tab next cell, Enter done: CellMove) and written back with
 * TableFormat.replaceTable, [[links]] follow NotesNav.openLink and #tags show their notes. Also the
 * side panel: outline, linked notes and tasks, backlinks.
 */
package com.syremex.noteplanner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.export.BackupFormat
import com.syremex.noteplanner.logic.LinkIndex
import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.logic.TableFormat
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note

// Inline tokens as NotePdf reads them: bold, italic, code, link, tag, strike, mark.
private val viewInline = Regex(
    "\\*\\*(.+?)\\*\\*" +
        "|(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?!\\*)" +
        "|`([^`]+)`" +
        "|\\[\\[([^\\[\\]\\n]+)]]" +
        "|(?<=^|[\\s(])#([\\p{L}\\p{N}_/-]+)" +
        "|~~([^~\\n]+)~~" +
        "|==([^=\\n]+)=="
)

/** 편집 중인 표 칸: 표 번호, 행, 열. */
private data class CellAt(val table: Int, val r: Int, val c: Int)

/** 보기 모드 본문. [onTag]는 #태그를 누를 때, [footer]는 목록 끝에 붙는다(폰에서 연결 목록). */
@Composable
internal fun NoteView(note: Note, nav: NotesNav, onTag: (String) -> Unit, list: LazyListState, footer: @Composable () -> Unit = {}) {
    val t = mono()
    val store = LocalStore.current
    val typo = noteTypography()
    val body = viewBody(typo)
    // Blocks are rebuilt whenever the stored content changes, including after each write below, so
    // a Table's index and a Check's line always refer to the current text.
    val blocks = remember(note.content) { notesBlocks(note.content) }
    // The cell being edited, or null when none is open. Its table number is a Table block's index,
    // not its position among all blocks.
    var at by remember { mutableStateOf<CellAt?>(null) }
    var cell by remember { mutableStateOf(TextFieldValue("")) }
    // While a cell is open, Back only closes it and does not call commit, so text typed into the
    // cell since it opened is not written.
    BackHandler(enabled = at != null) { at = null }

    // Each change function gets the stored content from inside editNote rather than the copy this
    // view rendered, and every write stamps a new updatedAt.
    fun write(change: (String) -> String) =
        store.editNote(note.uid) { it.copy(content = change(it.content), updatedAt = Dates.now()) }
    // Opens [to] for editing, or closes editing when it is null. The text is read from the given
    // rows, so callers pass the shape they just drew or wrote; a missing row or column gives an
    // empty field.
    fun start(to: CellAt?, rows: List<List<String>>) {
        at = to
        val v = to?.let { rows.getOrNull(it.r)?.getOrNull(it.c) } ?: ""
        // The caret starts at the end of the text, e.g. at 3 for "abc".
        cell = TextFieldValue(v, TextRange(v.length))
    }
    // The open cell's text goes into its table first; then [op] may reshape that table.
    fun commit(op: (List<List<String>>) -> List<List<String>> = { it }): List<List<String>>? {
        // With no open cell there is nothing to commit, so the caller gets null and nothing is
        // written.
        val e = at ?: return null
        // The table is found again by index in the current blocks. If the content no longer has
        // that table, nothing is written.
        val b = blocks.firstOrNull { it is NotesBlock.Table && it.index == e.table } as? NotesBlock.Table ?: return null
        val rows = op(TableRows.set(b.rows, e.r, e.c, cell.text))
        // The result is compared with the normalized rows the user saw. Opening a cell and leaving
        // it unchanged therefore writes nothing and leaves updatedAt alone.
        if (rows != TableRows.normalized(b.rows)) write { TableFormat.replaceTable(it, b.index, rows) }
        // The new rows are returned so move can choose the next cell from the committed shape.
        return rows
    }
    // Commits the open cell, then picks the next cell: Tab steps right, wraps to the first column
    // of the next row, and stops after the last cell.
    fun move(m: CellMove) {
        val e = at ?: return
        val rows = commit() ?: return
        val next = when {
            m == CellMove.DONE -> null
            // Example with 3 columns and 3 rows: from (r 1, c 2), c + 1 = 3 is not below 3, so
            // this falls through to (r 2, c 0). From (r 2, c 2) both tests fail and editing
            // closes.
            e.c + 1 < rows[0].size -> e.copy(c = e.c + 1)
            e.r + 1 < rows.size -> e.copy(r = e.r + 1, c = 0)
            else -> null
        }
        // Starting from the committed rows means the next cell shows text that has already been
        // written back.
        start(next, rows)
    }

    // The list state comes from the caller so the outline can scroll it. Each block is one item,
    // in order, so a block's index in notesBlocks is also its item index.
    LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(24.dp)) {
        items(blocks) { b ->
            when (b) {
                is NotesBlock.Heading -> BasicText(
                    rich(b.text, nav, onTag), Modifier.padding(top = 8.dp, bottom = 2.dp),
                    style = body.copy(fontSize = typo.headingSp(b.level), fontWeight = FontWeight.SemiBold),
                )
                is NotesBlock.Check -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the box writes the opposite done state into the source line this
                    // check came from. The rebuilt blocks then redraw it.
                    Box(
                        Modifier.size(18.dp).background(if (b.done) t.accent else t.bg, RoundedCornerShape(4.dp))
                            .border(1.dp, if (b.done) t.accent else t.muted, RoundedCornerShape(4.dp))
                            .clickable { write { NoteText.settingChecklist(it, b.line, !b.done) } },
                        contentAlignment = Alignment.Center,
                    ) { if (b.done) MonoText("✓", size = 11, color = t.bg, weight = FontWeight.Bold) }
                    Spacer(Modifier.width(10.dp))
                    // A done item's text is muted and struck through, matching the filled box.
                    BasicText(
                        rich(b.text, nav, onTag),
                        style = body.copy(
                            color = if (b.done) t.muted else t.text,
                            textDecoration = if (b.done) TextDecoration.LineThrough else null,
                        ),
                    )
                }
                is NotesBlock.Bullet -> Marked("•", b.text, b.indent, nav, onTag)
                is NotesBlock.Numbered -> Marked("${b.number}.", b.text, 0, nav, onTag)
                is NotesBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The Row's IntrinsicSize.Min height lets this bar's fillMaxHeight match the
                    // quoted text's height.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(t.line))
                    Spacer(Modifier.width(12.dp))
                    BasicText(rich(b.text, nav, onTag), style = body.copy(color = t.muted))
                }
                is NotesBlock.Code -> BasicText(
                    b.text,
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).background(t.sel, RoundedCornerShape(6.dp)).padding(10.dp),
                    style = MonoFont.mono(12).copy(color = t.text),
                )
                is NotesBlock.Paragraph -> BasicText(rich(b.text, nav, onTag), style = body)
                is NotesBlock.Table -> Column(Modifier.padding(vertical = 6.dp)) {
                    // Cells are drawn from the normalized rows, and the same list is handed to
                    // start, so an opened cell shows exactly what was drawn.
                    val rows = TableRows.normalized(b.rows)
                    Column(Modifier.border(1.dp, t.line)) {
                        rows.forEachIndexed { r, row ->
                            Row(Modifier.height(IntrinsicSize.Min).background(if (r == 0) t.side else t.bg)) {
                                row.forEachIndexed { c, v ->
                                    val here = CellAt(b.index, r, c)
                                    // weight(1f) splits the row evenly, so every column gets the
                                    // same width whatever its text.
                                    Box(Modifier.weight(1f).fillMaxHeight().border(0.5.dp, t.line).padding(8.dp)) {
                                        // Only the cell equal to the open CellAt (same table, row
                                        // and column) becomes a text field. Its keys go to move.
                                        if (at == here) CellField(cell, { cell = it }) { move(it) }
                                        else BasicText(
                                            rich(v, nav, onTag),
                                            Modifier.fillMaxWidth().clickable { commit(); start(here, rows) },
                                            style = body.copy(fontWeight = if (r == 0) FontWeight.SemiBold else null),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The open cell is copied to a local val so it can be null-checked and
                    // captured by the buttons below.
                    val e = at
                    // The table tools appear only under the table whose cell is open.
                    if (e != null && e.table == b.index) FlowRow(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The four shape buttons each commit the open cell, hand the table to a
                        // TableRows reshape, then close editing without opening another cell. The
                        // inserts get the edited position plus one; the deletes get the edited row
                        // or column itself.
                        MonoButton("행 추가", compact = true) { commit { TableRows.insertRow(it, e.r + 1) }; at = null }
                        MonoButton("열 추가", compact = true) { commit { TableRows.insertCol(it, e.c + 1) }; at = null }
                        MonoButton("행 삭제", compact = true) { commit { TableRows.deleteRow(it, e.r) }; at = null }
                        MonoButton("열 삭제", compact = true) { commit { TableRows.deleteCol(it, e.c) }; at = null }
                        // 완료 commits the open cell and closes editing, the same as Enter.
                        MonoButton("완료", compact = true, primary = true) { move(CellMove.DONE) }
                    }
                }
                NotesBlock.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 10.dp).height(1.dp).background(t.line))
                NotesBlock.Blank -> Spacer(Modifier.height(10.dp))
            }
        }
        // The footer follows the last block after a spacer. It is where the links panel goes when
        // there is no side column.
        item { Spacer(Modifier.height(24.dp)); footer() }
    }
}

/** 본문 글자: 줄 높이를 쓰기 모드처럼 위아래에 다 둔다. */
@Composable
private fun viewBody(typo: NoteTypography) = typo.body.copy(
    color = mono().text,
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
)

/** 글머리표·번호 한 줄. */
@Composable
private fun Marked(mark: String, text: String, indent: Int, nav: NotesNav, onTag: (String) -> Unit) {
    val body = viewBody(noteTypography())
    Row(Modifier.padding(start = (indent * 18).dp)) {
        BasicText(mark, Modifier.width(22.dp), style = body.copy(color = mono().muted))
        BasicText(rich(text, nav, onTag), style = body)
    }
}

/** 표 칸 입력: Tab 다음 칸, Enter 완료. */
@Composable
private fun CellField(value: TextFieldValue, onChange: (TextFieldValue) -> Unit, onMove: (CellMove) -> Unit) {
    val t = mono()
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once per composition of the field. The field exists only while a
    // cell is open, so each newly opened cell takes focus.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BasicTextField(
        value, onChange,
        Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
            val move = when (e.key) {
                Key.Tab -> CellMove.NEXT
                Key.Enter, Key.NumPadEnter -> CellMove.DONE
                else -> null
            }
            // Tab and Enter are consumed on both key down and key up, so they never reach the
            // field, but only key down acts. One press therefore moves once.
            if (move != null && e.type == KeyEventType.KeyDown) onMove(move)
            move != null
        },
        singleLine = true,
        textStyle = viewBody(noteTypography()),
        cursorBrush = SolidColor(t.accent),
        decorationBox = { Box(Modifier.background(t.accentSoft)) { it() } },
    )
}

/** 인라인 마크다운 → 글자 모양; [[링크]]와 #태그는 누를 수 있다. */
@Composable
private fun rich(text: String, nav: NotesNav, onTag: (String) -> Unit): AnnotatedString {
    val t = mono()
    // The annotated text is rebuilt only when the text, the theme colors or the two callbacks
    // change.
    return remember(text, t, nav, onTag) {
        val link = TextLinkStyles(SpanStyle(color = t.accent))
        buildAnnotatedString {
            // pos is the end of what has been copied so far. Text between matches is appended as
            // is, and markup characters are dropped.
            var pos = 0
            for (m in viewInline.findAll(text)) {
                append(text.substring(pos, m.range.first))
                val g = m.groupValues
                // Every group needs at least one character, so the first non-empty group names the
                // alternative that matched. For example, "a **b** #x" gives "a ", bold "b", " "
                // and a clickable "#x".
                when {
                    g[1].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[1]) }
                    g[2].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[2]) }
                    g[3].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = t.sel)) { append(g[3]) }
                    // The link shows its inner text without brackets. The target is trimmed before
                    // NotesNav.openLink.
                    g[4].isNotEmpty() -> withLink(LinkAnnotation.Clickable("link", link) { nav.openLink(g[4].trim()) }) { append(g[4]) }
                    // The tag group excludes the #, so it is added back for display. The callback
                    // gets the bare tag. A # only counts at the start or after a space or "(".
                    g[5].isNotEmpty() -> withLink(LinkAnnotation.Clickable("tag", link) { onTag(g[5]) }) { append("#" + g[5]) }
                    g[6].isNotEmpty() -> withStyle(SpanStyle(color = t.muted, textDecoration = TextDecoration.LineThrough)) { append(g[6]) }
                    else -> withStyle(SpanStyle(background = t.accentSoft)) { append(g[7]) }
                }
                // range.last is inclusive, hence the + 1.
                pos = m.range.last + 1
            }
            // The tail after the last match, or the whole text when nothing matched.
            append(text.substring(pos))
        }
    }
}

/**
 * 곁 패널: 개요(보기 모드에서 [onHeading]이 있을 때), 연결된 노트·할 일, 백링크. 누르면 연다.
 */
@Composable
internal fun NoteLinksPanel(note: Note, data: AppData, nav: NotesNav, onHeading: ((NoteText.Heading) -> Unit)?) {
    val t = mono()
    // The link index is rebuilt only when notes or tasks change. Backlinks and headings are
    // recomputed on each pass.
    val index = remember(data.notes, data.tasks) { LinkIndex(data.notes, data.tasks) }
    // Without [onHeading] the outline is empty, so it neither shows nor keeps the "연결 없음" line
    // away.
    val headings = if (onHeading != null) NoteText.headings(note.content) else emptyList()
    val notes = index.linkedNotes(note)
    val tasks = index.linkedTasks(note)
    val back = LinkIndex.backlinks(note, data.notes)

    @Composable
    fun section(title: String, items: List<Pair<String, () -> Unit>>, indent: (Int) -> Int = { 0 }) {
        // An empty section draws nothing, not even its title.
        if (items.isEmpty()) return
        MonoText(title, size = 11, color = t.muted, weight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
        items.forEachIndexed { i, (label, open) ->
            MonoText(
                label, maxLines = 1, color = t.accent,
                modifier = Modifier.fillMaxWidth().clickable(onClick = open).padding(start = indent(i).dp, top = 3.dp, bottom = 3.dp),
            )
        }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        // Outline items are indented by level: level 1 at 0dp, level 3 at 24dp. The trailing Unit
        // gives the lambda the () -> Unit type the section expects.
        section("개요", headings.map { h -> h.title to { onHeading?.invoke(h); Unit } }) { (headings[it].level - 1) * 12 }
        section("연결된 노트", notes.map { n -> BackupFormat.displayTitle(n) to { nav.open(n) } })
        section("연결된 할 일", tasks.map { task -> task.title to { nav.openTask(task) } })
        section("이 노트를 가리키는 노트", back.map { n -> BackupFormat.displayTitle(n) to { nav.open(n) } })
        // The empty message appears only when all four lists are empty.
        if (headings.isEmpty() && notes.isEmpty() && tasks.isEmpty() && back.isEmpty()) {
            MonoText("연결 없음", size = 12, color = t.muted, modifier = Modifier.padding(top = 14.dp))
        }
    }
}
