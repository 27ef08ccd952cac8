/*
 * The open task's detail: title and note (saved when the detail leaves), status, priority, due date
 * and time, block length, reminder, repeat, project, subtasks, the notes that link to it, delete.
 * Also the small pieces the project detail shares (header, rows, segmented picker, fields).
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.LinkIndex
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.Subtask
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskPriority
import com.syremex.noteplanner.model.TaskStatus
import com.syremex.noteplanner.notify.Spoken
import java.time.LocalDate

/** 알림 선택지: 마감 몇 분 전(-1 = 없음). */
private val remindChoices = listOf(-1, 0, 10, 30, 60, 1440)

@Composable
internal fun TaskDetail(task: TaskItem, data: AppData, nav: NotesNav) {
    val t = mono()
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val uid = task.uid
    // Every change made through edit is applied by uid in the store, and updatedAt is stamped
    // after the change runs. The screen then redraws from the new data passed in as task.
    val edit = { change: (TaskItem) -> TaskItem -> store.editTask(uid) { change(it).copy(updatedAt = Dates.now()) } }
    DetailColumn {
        DetailHeader(task, "할 일", "삭제")
        DetailRow("상태") {
            // A status pick goes through the task's withStatus rather than a plain copy.
            Segmented(TaskStatus.entries, task.status, { it.label }, NoSegmentColor) { s -> edit { it.withStatus(s) } }
        }
        DetailRow("중요도") {
            // Priority chips take their colours from TaskPriorityColor for the current theme.
            Segmented(TaskPriority.entries, task.priority, { it.label }, TaskPriorityColor(t)) { p -> edit { it.copy(priorityRaw = p.raw) } }
        }
        // 마감이 처음 생기면 기본 알림(설정)을, 바뀌면 알림과 마감 사이 간격을 그대로 둔다.
        DateRow("마감", task.dueDate) { day ->
            edit { x ->
                val due = day?.let { d -> x.dueDate?.takeIf { x.hasDueTime }?.let { Dates.at(d, Dates.hour(it), Dates.minute(it)) } ?: d }
                // A task with a due time keeps its time of day on the new date: due on the 3rd at
                // 14:30, picking the 5th gives the 5th at 14:30. Otherwise the picked midnight is
                // used. Clearing the date also clears hasDueTime, and withLead then drops the
                // alert because there is no due date.
                withLead(x.copy(dueDate = due, hasDueTime = due != null && x.hasDueTime),
                    if (x.dueDate == null) prefs.defaultRemindMinutes.value else leadOf(x))
            }
        }
        // The time and reminder rows exist only while the task has a due date.
        task.dueDate?.let { due ->
            DetailRow("시간") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SettingsToggle(task.hasDueTime) { on ->
                        edit { x -> withLead(x.copy(dueDate = if (on) Dates.at(due, 9) else Dates.startOfDay(due), hasDueTime = on), leadOf(x)) }
                    }
                    if (task.hasDueTime) {
                        // The typed clock is split back into hours and minutes: "07:45" parses to
                        // 465 minutes, so 465 / 60 = 7 and 465 % 60 = 45. The expression is true
                        // only when the text parsed and was saved.
                        CommitField(Dates.time(due), Modifier.width(70.dp), "09:00") { s ->
                            parseClock(s)?.let { m -> edit { x -> withLead(x.copy(dueDate = Dates.at(due, m / 60, m % 60)), leadOf(x)) } } != null
                        }
                        MonoText("길이", color = t.muted)
                        // A block length is saved only within 0 to 1440 minutes. "90" is saved,
                        // while "2000" is not and falls back to the stored value when the field
                        // loses focus.
                        CommitField("${task.blockMinutes}", Modifier.width(56.dp)) { s ->
                            s.toIntOrNull()?.takeIf { it in 0..1440 }?.let { n -> edit { it.copy(blockMinutes = n) } } != null
                        }
                        MonoText("분", color = t.muted)
                    }
                }
            }
            DetailRow("알림") {
                val lead = leadOf(task)
                // The current lead is appended and duplicates are removed, so a lead outside the
                // fixed choices still shows as the selected chip. A 45-minute lead gives -1, 0,
                // 10, 30, 60, 1440, 45.
                Segmented((remindChoices + lead).distinct(), lead, ::remindLabel, NoSegmentColor) { m -> edit { withLead(it, m) } }
            }
        }
        DetailRow("반복") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Segmented(RepeatType.entries, task.repeatType, { it.label }, NoSegmentColor) { r ->
                    // N째 주 반복의 간격은 몇째 주인지를 뜻한다.
                    val n = if (r == RepeatType.MONTHLY_WEEKDAY) task.dueDate?.let { RepeatType.weekdayOrdinal(it).coerceAtMost(4) } ?: 1 else 1
                    edit { it.copy(repeatRaw = r.raw, repeatInterval = n) }
                }
                // The interval stepper shows only for these four repeat types.
                if (task.repeatType in listOf(RepeatType.DAILY, RepeatType.WEEKLY, RepeatType.MONTHLY, RepeatType.YEARLY)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Minus is disabled at 1, so this control never takes the interval below
                        // 1; plus has no upper limit.
                        MonoButton("−", compact = true, enabled = task.repeatInterval > 1) { edit { it.copy(repeatInterval = it.repeatInterval - 1) } }
                        MonoText("${task.repeatInterval}${task.repeatType.unit}")
                        MonoButton("+", compact = true) { edit { it.copy(repeatInterval = it.repeatInterval + 1) } }
                    }
                }
                if (task.repeatType != RepeatType.NONE)
                    MonoText(task.repeatType.describe(task.repeatInterval, task.dueDate), size = 12, color = t.muted)
            }
        }
        DetailRow("프로젝트") {
            // The list starts with null for no project. A project with a blank title is labelled
            // 제목 없음.
            Segmented(listOf<TaskItem?>(null) + data.projects, data.task(task.projectId),
                { it?.title?.ifBlank { "제목 없음" } ?: "없음" }, NoSegmentColor) { p -> edit { it.copy(projectId = p?.uid) } }
        }
        SectionLabel("하위 할 일 ${task.subtaskDone}/${task.subtasks.size}")
        // Keying each row by subtask id keeps its remembered text and its disposable effect tied
        // to that subtask when other rows are added or removed.
        task.subtasks.forEach { sub -> key(sub.id) { SubtaskRow(uid, sub, edit) } }
        var newSub by remember { mutableStateOf("") }
        // Enter adds a trimmed subtask only when the text is not blank, then empties the field.
        MonoField(newSub, { newSub = it }, Modifier.fillMaxWidth(), placeholder = "+ 하위 할 일 (Enter)", onEnter = {
            if (newSub.isNotBlank()) {
                val s = Subtask(title = newSub.trim())
                edit { it.copy(subtasks = it.subtasks + s) }
                newSub = ""
            }
        })
        SectionLabel("연결된 노트")
        // The linked notes are recomputed from all notes on each recomposition of this detail.
        val linked = LinkIndex.notesLinkedTo(task, data.notes)
        if (linked.isEmpty()) MonoText("이 할 일을 [[${task.title}]] 로 적은 노트가 없어요", size = 12, color = t.muted)
        // Clicking a linked note opens it through nav.
        linked.forEach { n -> MonoText(n.title.ifBlank { "제목 없음" }, Modifier.clickable { nav.open(n) }, color = t.accent) }
    }
}

@Composable
private fun SubtaskRow(uid: String, sub: Subtask, edit: ((TaskItem) -> TaskItem) -> Unit) {
    val store = LocalStore.current
    var text by remember { mutableStateOf(sub.title) }
    // A rename is written only when the text is not blank and differs from the title. It goes to
    // the store directly and stamps updatedAt itself. If the subtask was deleted in the meantime,
    // the task is returned unchanged.
    val rename: (String) -> Unit = { s ->
        if (s.isNotBlank() && s != sub.title) store.editTask(uid) { x ->
            if (x.subtasks.none { it.id == sub.id }) x
            else x.copy(subtasks = x.subtasks.map { if (it.id == sub.id) it.copy(title = s) else it }, updatedAt = Dates.now())
        }
    }
    // Both holders always carry the latest rename closure and text. The disposable gets them
    // rather than values captured when the effect started.
    val latestRename = rememberUpdatedState(rename)
    val latestText = rememberUpdatedState(text)
    // The effect is keyed on the subtask id, so it is not restarted when the text or the rename
    // closure changes.
    DisposableEffect(sub.id) { TaskDetailSubtaskDisposable(latestRename, latestText) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Toggling flips done only on the subtask with this id. Like other changes made through
        // edit, it stamps updatedAt.
        TaskCheck(sub.done) { edit { x -> x.copy(subtasks = x.subtasks.map { if (it.id == sub.id) it.copy(done = !it.done) else it }) } }
        // Typing changes only the local text; Enter writes it through rename.
        MonoField(text, { text = it }, Modifier.weight(1f), onEnter = { rename(text) })
        // Removal filters by id, so only this subtask is dropped.
        MonoButton("×", compact = true) { edit { x -> x.copy(subtasks = x.subtasks.filterNot { it.id == sub.id }) } }
    }
}

/** 상세의 틀: 세로로 스크롤되는 칸. */
@Composable
internal fun DetailColumn(content: @Composable ColumnScope.() -> Unit) {
    // Scrolling comes before padding, so the padding scrolls along with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

/** 닫기·삭제 줄과 제목·메모 입력칸. 제목과 메모는 상세를 떠날 때(또는 제목에서 Enter) 저장된다. */
@Composable
internal fun DetailHeader(task: TaskItem, kind: String, deleteLabel: String) {
    val t = mono()
    val store = LocalStore.current
    val ui = LocalUi.current
    val uid = task.uid
    var title by remember { mutableStateOf(task.title) }
    var note by remember { mutableStateOf(task.note) }
    val latestTitle = rememberUpdatedState(title)
    val latestNote = rememberUpdatedState(note)
    // The effect is keyed on uid and gets the latest title and note through the two state holders,
    // not the values seen when it started.
    DisposableEffect(uid) { TaskDetailDisposable(store, uid, latestTitle, latestNote) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MonoText(kind, Modifier.weight(1f), size = 12, color = t.muted, weight = FontWeight.SemiBold)
        MonoButton(deleteLabel, compact = true) {
            // After deleting, the detail is closed. If the task list was filtered to this item as
            // a project, the filter goes back to All so it no longer names a deleted project.
            store.deleteTask(uid)
            ui.openTaskId = null
            if (ui.taskFilter == TaskFilter.Project(uid)) ui.taskFilter = TaskFilter.All
        }
        MonoButton("닫기", compact = true) { ui.openTaskId = null }
    }
    // Enter in the title commits both title and note. The multi-line note field has no Enter
    // commit.
    MonoField(title, { title = it }, Modifier.fillMaxWidth(), placeholder = "제목", onEnter = { taskDetailCommit(store, uid, title, note) })
    MonoField(note, { note = it }, Modifier.fillMaxWidth().heightIn(min = 72.dp), placeholder = "메모", singleLine = false)
}

/** 왼쪽에 이름, 오른쪽에 조작부가 있는 한 줄. */
@Composable
internal fun DetailRow(label: String, content: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        // The fixed 64 dp label column lines up controls across rows, and the 5 dp top padding
        // aligns the label with the first control line.
        MonoText(label, Modifier.width(64.dp).padding(top = 5.dp), size = 12, color = mono().muted)
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
internal fun SectionLabel(text: String) {
    MonoText(text, Modifier.padding(top = 6.dp), size = 12, color = mono().muted, weight = FontWeight.SemiBold)
}

/** 하나를 고르는 칸들. [color]가 주는 색이 있으면 그 색으로 쓴다. */
@Composable
internal fun <T> Segmented(items: List<T>, selected: T, label: (T) -> String, color: (T) -> Color?, onPick: (T) -> Unit) {
    val t = mono()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { v ->
            val on = v == selected
            // A colour from color(v) wins over the default. Without one, the selected item uses
            // the accent and the others the text colour.
            val c = color(v) ?: if (on) t.accent else t.text
            val shape = RoundedCornerShape(6.dp)
            // Only the selected item gets the soft accent fill and a border in its own colour; the
            // others get the line colour.
            Box(Modifier.background(if (on) t.accentSoft else t.bg, shape).border(1.dp, if (on) c else t.line, shape)
                .clickable { onPick(v) }.padding(horizontal = 8.dp, vertical = 4.dp)) {
                MonoText(label(v), size = 12, color = c, weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/** 입력하는 동안 올바른 값이면 바로 저장하는 칸. [commit]은 저장했는지 돌려주고, 칸을 떠나면 저장된 값으로 돌아간다. */
@Composable
internal fun CommitField(value: String, modifier: Modifier, placeholder: String = "", commit: (String) -> Boolean) {
    // The text is remembered per committed value, so a successful save resets it to the value's
    // formatted form.
    var text by remember(value) { mutableStateOf(value) }
    // Commit gets the trimmed text on every keystroke. When focus leaves, the text goes back to
    // the stored value, which discards an invalid draft.
    MonoField(text, { text = it; commit(it.trim()) }, modifier.onFocusChanged { if (!it.isFocused) text = value }, placeholder)
}

/** 날짜 한 줄: 오늘/내일/없음과 yyyy-MM-dd 입력. [onDay]는 그날 자정 또는 null. */
@Composable
internal fun DateRow(label: String, due: Long?, onDay: (Long?) -> Unit) {
    DetailRow(label) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Today is read again on each recomposition; the 오늘 and 내일 chips use it for both the
            // selection check and the value they pick.
            val today = Dates.today()
            CommitField(due?.let(Dates::isoDate) ?: "", Modifier.width(126.dp), "2026-01-31") { s ->
                runCatching { LocalDate.parse(s) }.getOrNull()?.let { onDay(Dates.ms(it)) } != null
            }
            // Chips compare by calendar day, so a due date with a time still marks 오늘 or 내일 as
            // selected.
            MonoChip("오늘", due != null && Dates.isSameDay(due, today)) { onDay(today) }
            MonoChip("내일", due != null && Dates.isSameDay(due, Dates.addDays(today, 1))) { onDay(Dates.addDays(today, 1)) }
            MonoChip("없음", due == null) { onDay(null) }
        }
    }
}

/** "HH:mm" → 자정부터 분. */
internal fun parseClock(s: String): Int? = Regex("(\\d{1,2}):(\\d{2})").matchEntire(s)
    ?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    ?.takeIf { (h, m) -> h < 24 && m < 60 }?.let { (h, m) -> h * 60 + m }

/** 알림의 기준: 시간이 있으면 마감, 없으면 그날 9시 (VoiceTasks.addSpoken 과 같다). */
private fun alertBase(x: TaskItem, due: Long) = if (x.hasDueTime) due else Dates.at(due, 9)

/** 알림이 기준보다 몇 분 앞인지. 알림이나 마감이 없으면 -1. */
private fun leadOf(x: TaskItem): Int {
    // No due date means no lead, reported as -1, the same value remindChoices uses for none.
    val due = x.dueDate ?: return -1
    val alert = x.alertDate ?: return -1
    // The lead is whole minutes from the alert to the base. Due at 14:00 with a time and alert at
    // 13:30 gives 30. With no time, due at midnight and alert at 08:00, the base is 09:00, so the
    // lead is 60.
    return ((alertBase(x, due) - alert) / 60_000L).toInt()
}

/** 알림을 기준 [minutes]분 전으로(-1 이면 없앤다). */
private fun withLead(x: TaskItem, minutes: Int): TaskItem =
    x.copy(alertDate = x.dueDate?.takeIf { minutes >= 0 }?.let { alertBase(x, it) - minutes * 60_000L })

/**
 * 0 reads as on time; other positive leads use Spoken.duration followed by 전.
 */
private fun remindLabel(m: Int) = when (m) {
    -1 -> "없음"
    0 -> "정각"
    else -> Spoken.duration(m) + " 전"
}
