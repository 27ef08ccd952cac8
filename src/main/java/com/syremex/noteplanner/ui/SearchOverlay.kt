/*
 * The 검색 overlay: a query field, focused on open, over the tasks and notes that contain the query.
 * A click opens the task or note through NotesNav and closes the overlay; an empty query lists
 * nothing.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.export.BackupFormat
import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem

@Composable
fun SearchOverlay(nav: NotesNav) {
    val t = mono()
    val ui = LocalUi.current
    val data by LocalStore.current.data.collectAsState()
    var q by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // LaunchedEffect keyed on Unit runs once each time the overlay enters composition, so the
    // field takes focus on open and not again on later recompositions.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Keyed on both the store data and the query, so results are recomputed when the user types
    // and also when tasks or notes change while the overlay stays open. The pair is split into the
    // task list and the note list.
    val (tasks, notes) = remember(data, q) { searchResults(data, q) }
    Column(Modifier.fillMaxSize().background(t.bg).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        MonoField(q, { q = it }, Modifier.fillMaxWidth().focusRequester(focus), placeholder = "할 일과 노트 검색")
        // A blank query also yields two empty lists, so the no-results line is limited to
        // non-blank queries; otherwise an empty field would already claim nothing was found.
        if (q.isNotBlank() && tasks.isEmpty() && notes.isEmpty()) MonoText("찾은 것이 없습니다", color = t.muted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (tasks.isNotEmpty()) item { Header("할 일 ${tasks.size}") }
            // Tasks and notes share this one LazyColumn and both are keyed by uid, so uids must be
            // unique across the two lists. A task without a due date passes an empty detail, which
            // Hit then leaves out. Each click navigates first and then hides the overlay.
            items(tasks, key = { it.uid }) { task ->
                Hit(task.title, task.dueDate?.let(Dates::monthDayKo) ?: "") { nav.openTask(task); ui.showSearch = false }
            }
            if (notes.isNotEmpty()) item { Header("노트 ${notes.size}") }
            // Notes show their display title from BackupFormat and a one-line excerpt of the
            // content as the detail.
            items(notes, key = { it.uid }) { n ->
                Hit(BackupFormat.displayTitle(n), NoteText.excerpt(n.content)) { nav.open(n); ui.showSearch = false }
            }
        }
    }
}

/** 검색어가 든 할 일과 노트(제목·본문, 대소문자 무시). 빈 검색어는 아무것도 내지 않는다. */
internal fun searchResults(data: AppData, q: String): Pair<List<TaskItem>, List<Note>> =
    if (q.isBlank()) emptyList<TaskItem>() to emptyList()
    else TaskQueries.filter(data.tasks, TaskFilter.All, true, q) to
        data.notes.filter { it.title.contains(q, true) || it.content.contains(q, true) }

@Composable
private fun Header(text: String) {
    MonoText(text, Modifier.padding(top = 8.dp, bottom = 2.dp), size = 12, color = mono().muted, weight = FontWeight.SemiBold)
}

/**
 * The clickable modifier comes before background and padding, so the whole rounded card, including
 * its padding, takes the click.
 */
@Composable
private fun Hit(title: String, detail: String, onClick: () -> Unit) {
    val t = mono()
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).background(t.side, RoundedCornerShape(6.dp))
        .padding(horizontal = 12.dp, vertical = 8.dp)) {
        MonoText(title, maxLines = 1)
        // The detail line is dropped when empty, for example for a task with no due date, so such
        // a hit is a single line.
        if (detail.isNotEmpty()) MonoText(detail, size = 11, color = t.muted, maxLines = 1)
    }
}
