/*
 * A project's detail: title and note, status, target date with D-day and pace, progress with a
 * stepper and bar, the weekly study slots (the store's ticker turns today's into tasks), the notes
 * to study, and delete (which takes the project's tasks with it).
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.StudySlot
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskStatus

/**
 * Each edit goes through edit, so it is applied to the copy of the task the store holds at that
 * moment, found by p.uid, and updatedAt is set to the current time. The − and + buttons are
 * different: they build on p, the snapshot this composition was given, and hand the whole task to
 * upsertTask.
 */
@Composable
internal fun ProjectDetail(p: TaskItem, data: AppData, nav: NotesNav) {
    val t = mono()
    val store = LocalStore.current
    val today = Dates.today()
    // The change receives the store's current task, not p, so two quick edits on one screen both
    // land instead of the second overwriting the first.
    val edit = { change: (TaskItem) -> TaskItem -> store.editTask(p.uid) { change(it).copy(updatedAt = Dates.now()) } }
    DetailColumn {
        // The count in the delete label comes from data at render time, so it shows how many tasks
        // will go with the project.
        DetailHeader(p, "프로젝트", "프로젝트 삭제 (할 일 ${data.projectTasks(p.uid).size}개 포함)")
        DetailRow("상태") {
            // Status goes through withStatus rather than copy, so whatever else that method
            // changes alongside the status is kept.
            Segmented(TaskStatus.entries, p.status, { it.label }, NoSegmentColor) { s -> edit { it.withStatus(s) } }
        }
        // Choosing a target date clears hasDueTime, so a project's target is always a whole day.
        DateRow("목표일", p.dueDate) { day -> edit { it.copy(dueDate = day, hasDueTime = false) } }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // No D-day is shown when daysLeft gives null. A negative count, meaning the date has
            // passed, is drawn in the danger colour.
            Study.daysLeft(p)?.let { MonoText(Study.dDay(it), size = 16, weight = FontWeight.Bold, color = if (it < 0) t.danger else t.accent) }
            Study.paceLabel(p)?.let { MonoText(it, size = 12, color = t.muted) }
        }
        SectionLabel("진도")
        DetailRow("분량") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The lambda returns true only when the text parses as an integer of zero or more,
                // and only then is it saved: "12" is saved and gives true, while "-3", "abc" and
                // "" give false and change nothing.
                CommitField("${p.progressTotal}", Modifier.width(64.dp)) { s ->
                    s.toIntOrNull()?.takeIf { it >= 0 }?.let { n -> edit { it.copy(progressTotal = n) } } != null
                }
                // Any unit text, including a blank one, is saved, and the lambda always reports
                // success.
                CommitField(p.progressUnit, Modifier.width(64.dp), "단위") { s -> edit { it.copy(progressUnit = s) }; true }
            }
        }
        // When progressLabel gives null, the stepper and the bar are both left out.
        Study.progressLabel(p)?.let { label ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // − is disabled at 0 and + at progressTotal, so the stepper itself keeps
                // progressDone between 0 and the total.
                MonoButton("−", compact = true, enabled = p.progressDone > 0) { store.upsertTask(Study.withProgress(p, p.progressDone - 1)) }
                MonoText(label, weight = FontWeight.SemiBold)
                MonoButton("+", compact = true, enabled = p.progressDone < p.progressTotal) { store.upsertTask(Study.withProgress(p, p.progressDone + 1)) }
            }
            Box(Modifier.fillMaxWidth().height(6.dp).background(t.line, RoundedCornerShape(3.dp))) {
                // The inner bar takes Study.fraction(p) of the full width, for example 0.25 fills
                // a quarter of the track.
                Box(Modifier.fillMaxWidth(Study.fraction(p)).height(6.dp).background(t.accent, RoundedCornerShape(3.dp)))
            }
        }
        SectionLabel("공부 시간")
        if (p.studySlots.isEmpty()) MonoText("정한 공부 시간이 없어요", size = 12, color = t.muted)
        p.studySlots.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                MonoText(Study.slotLabel(s), Modifier.weight(1f))
                // The slot at position i is removed from the list the store holds when the button
                // is clicked, and every other slot is kept in order.
                MonoButton("삭제", compact = true) { edit { it.copy(studySlots = it.studySlots.filterIndexed { j, _ -> j != i }) } }
            }
        }
        // New slots are appended to the end of the list, and an identical slot can be added twice.
        NewSlot { slot -> edit { it.copy(studySlots = it.studySlots + slot) } }
        SectionLabel("공부할 노트")
        // notesOn gives (project, note) pairs for today. Only the pairs for this project are kept,
        // and tapping one opens that note.
        Study.notesOn(data, today).filter { it.first.uid == p.uid }.forEach { (_, n) ->
            MonoText("오늘 · ${n.title.ifBlank { "제목 없음" }}", Modifier.clickable { nav.open(n) }, size = 12, color = t.accent)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Untitled notes are hidden unless they are already linked, so a linked untitled note
            // can still be unlinked from here.
            data.notes.filter { it.title.isNotBlank() || it.uid in p.noteIds }.forEach { n ->
                val on = n.uid in p.noteIds
                // on is read at render time, so a tap removes the note if it was linked and adds
                // it otherwise.
                MonoChip(n.title.ifBlank { "제목 없음" }, on) { edit { it.copy(noteIds = if (on) it.noteIds - n.uid else it.noteIds + n.uid) } }
            }
        }
    }
}

/** 새 공부 시간: 요일, 시작 시각, 분. */
@Composable
private fun NewSlot(onAdd: (StudySlot) -> Unit) {
    val t = mono()
    // days is kept as a MutableState object, not a delegate, so StudySlotDayButtons gets the same
    // state and can change the selection.
    val days = remember { mutableStateOf(setOf<Int>()) }
    var start by remember { mutableStateOf("18:00") }
    var minutes by remember { mutableStateOf("50") }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        StudySlotDayButtons(days)
        // weekOrder holds 1-based day numbers, so d - 1 indexes dayNames. Tapping a chip toggles
        // that day in or out of the set.
        Study.weekOrder.forEach { d ->
            MonoChip(Study.dayNames[d - 1], d in days.value) { days.value = if (d in days.value) days.value - d else days.value + d }
        }
    }
    // Both inputs are parsed again on every recomposition. from is null when the text is not a
    // clock time, and len is null unless the minutes are a positive integer, so "0" or "abc" gives
    // null.
    val from = parseClock(start.trim())
    val len = minutes.trim().toIntOrNull()?.takeIf { it > 0 }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MonoField(start, { start = it }, Modifier.width(70.dp), "18:00")
        MonoField(minutes, { minutes = it }, Modifier.width(56.dp), "50")
        MonoText("분", color = t.muted)
        // A slot exists only when at least one day is chosen, the start parses and the length is
        // positive. Its days are sorted, and it starts counting from today's dayKey.
        val slot = if (days.value.isNotEmpty() && from != null && len != null)
            StudySlot(days.value.sorted(), from, len, from = Study.dayKey(Dates.today())) else null
        MonoText(slot?.let(Study::slotLabel) ?: "", Modifier.weight(1f), size = 12, color = t.muted, maxLines = 1)
        // After adding, only the chosen days are cleared. The start time and minutes stay, ready
        // for the next slot.
        MonoButton("추가", primary = true, compact = true, enabled = slot != null) {
            slot?.let(onAdd)
            days.value = emptySet()
        }
    }
}
