/*
 * The 노트 screen: the list with its filters (전체, 고정, 데일리, one chip per tag), new and today's
 * note, pin and delete; beside it (or instead of it on a phone) the open note with its title, the
 * 쓰기/보기/손글씨 switch, export and close, and a side panel of outline and links.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.export.BackupFormat
import com.syremex.noteplanner.export.NoteExport
import com.syremex.noteplanner.logic.NoteOrder
import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import kotlinx.coroutines.launch

/** 목록에 보일 노트: 필터를 거쳐 고정 먼저, 최근 수정 순, 나뉜 노트 조각은 함께. */
internal fun notesShown(notes: List<Note>, filter: NotesFilter): List<Note> {
    val kept = notes.filter { n ->
        when (filter) {
            NotesFilter.All -> true
            NotesFilter.Pinned -> n.isPinned
            NotesFilter.Daily -> n.isDaily
            is NotesFilter.Tag -> NoteText.tags(n.content).any { it.equals(filter.tag, true) }
        }
    }
    // Sorting descending on isPinned puts true first. An old pinned note therefore stays above a
    // newer unpinned one; within each group, the newest updatedAt comes first.
    val sorted = kept.sortedWith(compareByDescending<Note> { it.isPinned }.thenByDescending { it.updatedAt })
    // Grouping gets the already sorted list and keys each note by its title.
    return NoteOrder.groupingParts(sorted) { it.title }
}

/** 지금 목록 필터와 그것을 바꾸는 두 길. */
private class Pick(val filter: NotesFilter, val choose: (NotesFilter) -> Unit, val tag: (String) -> Unit)

@Composable
fun NotesScreen(nav: NotesNav, filter: NotesFilter, setFilter: (NotesFilter) -> Unit, layout: LayoutClass) {
    val t = mono()
    val store = LocalStore.current
    val ui = LocalUi.current
    val data by store.data.collectAsState()
    /**
     * The open note is looked up by id each pass. With no id, or an id no longer in the data, it
     * is null and the list or hint shows instead.
     */
    val note = data.note(ui.openNoteId)
    val pick = Pick(filter, setFilter, nav::showTag)
    /**
     * On a phone one screen shows either the open note or the list, never both. The early return
     * skips the two-pane layout.
     */
    if (layout == LayoutClass.PHONE) {
        Box(Modifier.fillMaxSize().background(t.bg)) {
            if (note != null) OpenNote(note, data, nav, pick, layout) else NoteList(data, nav, pick, ui.openNoteId)
        }
        return
    }
    /**
     * On wider layouts the list keeps a fixed 320dp column, and the note takes the rest.
     */
    Row(Modifier.fillMaxSize().background(t.bg)) {
        Box(Modifier.width(320.dp).fillMaxHeight().background(t.side)) { NoteList(data, nav, pick, ui.openNoteId) }
        Box(Modifier.width(1.dp).fillMaxHeight().background(t.line))
        Box(Modifier.weight(1f).fillMaxHeight()) {
            if (note != null) OpenNote(note, data, nav, pick, layout)
            else MonoText("노트를 고르거나 새로 만드세요", Modifier.align(Alignment.Center), color = t.muted)
        }
    }
}

@Composable
private fun NoteList(data: AppData, nav: NotesNav, pick: Pick, openId: String?) {
    val filter = pick.filter
    val t = mono()
    val store = LocalStore.current
    // The shown list is recomputed only when the notes or the filter change.
    val shown = remember(data.notes, filter) { notesShown(data.notes, filter) }
    // Tags from all notes are deduplicated ignoring case, keeping the first spelling found, and
    // sorted ignoring case.
    val tags = remember(data.notes) {
        data.notes.flatMap { NoteText.tags(it.content) }.distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
    }
    // A delete asks once more on the same row.
    var armed by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            MonoText("노트", size = 16, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            MonoButton("오늘", compact = true) { nav.openToday() }
            Spacer(Modifier.width(6.dp))
            MonoButton("새 노트", compact = true, primary = true) { nav.newNote() }
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MonoChip("전체", filter == NotesFilter.All) { pick.choose(NotesFilter.All) }
            MonoChip("고정", filter == NotesFilter.Pinned) { pick.choose(NotesFilter.Pinned) }
            MonoChip("데일리", filter == NotesFilter.Daily) { pick.choose(NotesFilter.Daily) }
            tags.forEach { tag ->
                MonoChip("#$tag", (filter as? NotesFilter.Tag)?.tag.equals(tag, true)) { pick.tag(tag) }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
        // The empty message sits above a list that is still composed but has no rows.
        if (shown.isEmpty()) MonoText("노트가 없습니다", Modifier.padding(16.dp), color = t.muted)
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by uid, so per-row state follows its note when the order changes.
            items(shown, key = { it.uid }) { n ->
                Column(
                    Modifier.fillMaxWidth().background(if (n.uid == openId) t.sel else t.side)
                        .clickable { armed = null; nav.open(n) }.padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MonoText(n.title.ifEmpty { BackupFormat.displayTitle(n) }, Modifier.weight(1f), size = 14, weight = FontWeight.SemiBold, maxLines = 1)
                        MonoText(
                            if (n.isPinned) "★" else "☆", color = if (n.isPinned) t.accent else t.muted,
                            modifier = Modifier.clickable {
                                // Pinning also stamps updatedAt, so the note also comes first
                                // among notes with the same pin state.
                                store.editNote(n.uid) { it.copy(isPinned = !it.isPinned, updatedAt = Dates.now()) }
                            }.padding(horizontal = 6.dp),
                        )
                        MonoText(
                            if (armed == n.uid) "삭제" else "✕", size = 12, color = if (armed == n.uid) t.danger else t.muted,
                            modifier = Modifier.clickable {
                                // The first tap arms this row, replacing any other armed row. A
                                // second tap on the same row deletes it, closing the note first if
                                // it is the open one.
                                if (armed != n.uid) armed = n.uid
                                else {
                                    if (n.uid == openId) nav.close()
                                    store.deleteNote(n.uid)
                                }
                            }.padding(horizontal = 4.dp),
                        )
                    }
                    val excerpt = NoteText.excerpt(n.content)
                    if (excerpt.isNotEmpty()) MonoText(excerpt, size = 12, color = t.muted, maxLines = 2, modifier = Modifier.padding(top = 2.dp))
                    // The ink thumbnail is recomputed only when the strokes change. A null result
                    // shows no thumbnail.
                    remember(n.strokes) { NoteExport.inkOf(n) }?.let {
                        Box(Modifier.padding(top = 6.dp)) { NoteInkThumbnail(it, maxHeight = 60.dp) }
                    }
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        MonoText(Dates.monthDayKo(n.date), size = 11, color = t.muted)
                        // Notes with pages get a small 페이지 badge next to the date.
                        if (n.hasPages) MonoText(
                            "페이지", size = 10, color = t.accent,
                            modifier = Modifier.padding(start = 8.dp).border(1.dp, t.accent, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OpenNote(note: Note, data: AppData, nav: NotesNav, pick: Pick, layout: LayoutClass) = key(note.uid) {
    val t = mono()
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // Decided once, when the note opens: a note with no title and no content counts as new. It
    // puts focus on the title and keeps the body editor from taking focus.
    val fresh = remember { note.title.isEmpty() && note.content.isEmpty() }
    var mode by remember { mutableStateOf(NoteEditorMode.EDIT) }
    // The title field keeps its own text and writes each change to the store with a new updatedAt.
    var title by remember { mutableStateOf(note.title) }
    val titleFocus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // This closes the note on Back. While a table cell is open, NoteView's own handler is composed
    // later and is enabled, so Back closes the cell first.
    BackHandler { nav.close() }
    if (fresh) LaunchedEffect(Unit) { titleFocus.requestFocus() }
    // Outline: the view list scrolls to the first heading block of that text.
    val toHeading = { h: NoteText.Heading ->
        val i = notesBlocks(note.content).indexOfFirst { it is NotesBlock.Heading && it.text.trim() == h.title }
        if (i >= 0) scope.launch { list.animateScrollToItem(i) }
        Unit
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 24.dp, end = 16.dp, top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                title,
                { v -> title = v; store.editNote(note.uid) { it.copy(title = v, updatedAt = Dates.now()) } },
                Modifier.weight(1f).focusRequester(titleFocus),
                singleLine = true,
                textStyle = MonoFont.body(20, FontWeight.Bold).copy(color = t.text),
                cursorBrush = SolidColor(t.accent),
                decorationBox = { inner ->
                    Box {
                        // An empty title shows the note's display title greyed out as a
                        // placeholder.
                        if (title.isEmpty()) MonoText(BackupFormat.displayTitle(note), size = 20, weight = FontWeight.Bold, color = t.muted, maxLines = 1)
                        inner()
                    }
                },
            )
            MonoButton("닫기", compact = true) { nav.close() }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The date line adds " · 데일리" for daily notes.
            MonoText(Dates.monthDayKo(note.date) + if (note.isDaily) " · 데일리" else "", size = 11, color = t.muted)
            Spacer(Modifier.width(12.dp))
            NoteEditorMode.entries.forEach { m ->
                MonoChip(
                    when (m) { NoteEditorMode.EDIT -> "쓰기"; NoteEditorMode.VIEW -> "보기"; NoteEditorMode.DRAW -> "손글씨" },
                    mode == m,
                ) { mode = m }
                Spacer(Modifier.width(6.dp))
            }
            // The weighted spacer pushes the export buttons to the right end.
            Spacer(Modifier.weight(1f))
            NoteExportBar(note)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
        // A separate side column is used only on a tablet outside 손글씨 mode. Otherwise the panel
        // appears only in 보기 mode, as the list footer.
        val side = layout == LayoutClass.TABLET && mode != NoteEditorMode.DRAW
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (mode) {
                    // A new note keeps focus on the title instead of the body.
                    NoteEditorMode.EDIT -> NoteEditor(note, focusBody = !fresh)
                    NoteEditorMode.VIEW -> NoteView(note, nav, pick.tag, list) {
                        if (!side) NoteLinksPanel(note, data, nav, toHeading)
                    }
                    NoteEditorMode.DRAW -> NoteDrawPane(note)
                }
            }
            if (side) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(t.line))
                Box(Modifier.width(220.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    // The outline is offered only in 보기 mode, since toHeading scrolls the view
                    // list. In 쓰기 mode the panel gets null and shows links only.
                    NoteLinksPanel(note, data, nav, if (mode == NoteEditorMode.VIEW) toHeading else null)
                }
            }
        }
    }
}
