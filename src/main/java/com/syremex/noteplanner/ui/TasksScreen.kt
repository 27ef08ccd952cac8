/*
 * The 할 일 screen: a sidebar of smart lists and projects, the chosen list with its quick-add line
 * and rows, and the open task's detail on the right (tablet) or in place of the list (phone).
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.QuickAddParser
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskOps
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.logic.TaskSort
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.voice.VoiceTasks
import kotlinx.coroutines.delay

@Composable
fun TasksScreen(nav: NotesNav, layout: LayoutClass) {
    // The open task is looked up again in each new snapshot of the store's data, so edits show at
    // once and a deleted task gives null.
    val t = mono()
    val store = LocalStore.current
    val ui = LocalUi.current
    val data by store.data.collectAsState()
    val open = data.task(ui.openTaskId)
    // 다른 곳에서 지워진 할 일이면 상세를 닫는다.
    LaunchedEffect(ui.openTaskId, open == null) { if (open == null) ui.openTaskId = null }
    // The back handler is installed only while a detail is open, so back closes the detail first
    // and otherwise goes to whatever handles it next.
    if (open != null) BackHandler { ui.openTaskId = null }
    // key(open.uid) throws away the detail's remembered state, such as NewSlot's fields, when a
    // different task is opened, so it does not carry over.
    val detail: @Composable (Modifier) -> Unit = { m ->
        if (open != null) key(open.uid) {
            Box(m.background(t.bg)) {
                // Projects get the project detail, and every other task gets the ordinary task
                // detail.
                if (open.isProject) ProjectDetail(open, data, nav) else TaskDetail(open, data, nav)
            }
        }
    }
    // On a phone the detail takes the whole screen in place of the list, and the sidebar becomes a
    // wrapping row of chips.
    if (layout == LayoutClass.PHONE) {
        Column(Modifier.fillMaxSize().background(t.bg)) {
            if (open != null) detail(Modifier.fillMaxSize())
            else {
                FlowRow(Modifier.fillMaxWidth().background(t.side).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its filter equals the current one. Project filters
                    // compare by id, so a chip made again for the same project still matches.
                    listsOf(data).forEach { (f, label) -> MonoChip(label, ui.taskFilter == f) { ui.taskFilter = f } }
                    NewProjectField(Modifier.width(140.dp))
                }
                TaskList(data, Modifier.weight(1f))
            }
        }
    } else {
        // On wider layouts the sidebar, the list and, when a task is open, a 420 dp detail sit
        // side by side, separated by 1 dp lines.
        Row(Modifier.fillMaxSize().background(t.bg)) {
            Sidebar(data)
            Box(Modifier.width(1.dp).fillMaxHeight().background(t.line))
            TaskList(data, Modifier.weight(1f))
            if (open != null) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(t.line))
                detail(Modifier.width(420.dp).fillMaxHeight())
            }
        }
    }
}

/** 사이드바 항목: 스마트 목록과 프로젝트(할 일 수). */
private fun listsOf(data: AppData): List<Pair<TaskFilter, String>> =
    TaskFilter.smartLists.map { it to it.title } +
        data.projects.map { TaskFilter.Project(it.uid) to "${it.title} ${data.projectTasks(it.uid).size}" }

@Composable
private fun Sidebar(data: AppData) {
    val t = mono()
    val ui = LocalUi.current
    // The sidebar is 200 dp wide and scrolls on its own, so a long project list never pushes the
    // list pane.
    Column(Modifier.width(200.dp).fillMaxHeight().background(t.side).verticalScroll(rememberScrollState()).padding(10.dp)) {
        TaskFilter.smartLists.forEach { f -> SideItem(f.title, null, ui.taskFilter == f) { ui.taskFilter = f } }
        Spacer(Modifier.height(14.dp))
        MonoText("프로젝트", size = 11, color = t.muted, weight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
        data.projects.forEach { p ->
            val f = TaskFilter.Project(p.uid)
            // A blank project title shows as "제목 없음". The count is the number of tasks in that
            // project.
            SideItem(p.title.ifBlank { "제목 없음" }, "${data.projectTasks(p.uid).size}", ui.taskFilter == f) { ui.taskFilter = f }
        }
        Spacer(Modifier.height(8.dp))
        NewProjectField(Modifier.fillMaxWidth())
    }
}

/** 새 프로젝트 이름 칸: Enter 로 만들고 그 목록을 연다. */
@Composable
private fun NewProjectField(modifier: Modifier) {
    val store = LocalStore.current
    val ui = LocalUi.current
    var name by remember { mutableStateOf("") }
    // A blank name does nothing and the text stays. Otherwise a project is created with the
    // trimmed name and the field is cleared.
    MonoField(name, { name = it }, modifier, placeholder = "+ 새 프로젝트", onEnter = {
        if (name.isNotBlank()) {
            val p = TaskItem(title = name.trim(), isProject = true)
            store.upsertTask(p)
            // The new project's uid already exists when the TaskItem is built, so the list can
            // switch to that project in the same step as the save.
            ui.taskFilter = TaskFilter.Project(p.uid)
            name = ""
        }
    })
}

@Composable
private fun SideItem(label: String, count: String?, selected: Boolean, onClick: () -> Unit) {
    val t = mono()
    Row(
        Modifier.fillMaxWidth().background(if (selected) t.sel else t.side, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MonoText(label, Modifier.weight(1f), color = if (selected) t.text else t.muted, maxLines = 1,
            weight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        // Smart lists pass null, so no count is drawn for them.
        if (count != null) MonoText(count, size = 11, color = t.muted)
    }
}

@Composable
private fun TaskList(data: AppData, modifier: Modifier) {
    val t = mono()
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val ui = LocalUi.current
    // Both settings are collected as state, so changing either one re-runs the filter below.
    val showCompleted by prefs.showCompleted.state.collectAsState()
    val sort by prefs.taskSort.state.collectAsState()
    // The search text and the quick-add line belong to this pane only and are not saved.
    var search by remember { mutableStateOf("") }
    var line by remember { mutableStateOf("") }
    var added by remember { mutableStateOf<String?>(null) }
    // Each new confirmation restarts the effect, so the message shows for 8 seconds after the most
    // recent add. When added becomes null the effect runs again and does nothing.
    LaunchedEffect(added) { if (added != null) { delay(8_000); added = null } }
    val filter = ui.taskFilter
    // project is the project task when a project list is chosen. It is null for smart lists or
    // when that project is missing from data.
    val project = (filter as? TaskFilter.Project)?.let { data.task(it.id) }
    val tasks = TaskQueries.filter(data.tasks, filter, showCompleted, search, TaskSort.of(sort))
    // A single group with a null label means no header row is drawn, and all tasks sit under the
    // item key "all".
    val groups = listOf(TasksGroup("all", null, false, tasks))
    Column(modifier.fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoText(project?.title ?: filter.title, Modifier.weight(1f), size = 18, weight = FontWeight.Bold, maxLines = 1)
            if (project != null) MonoButton("계획·상세", compact = true) { ui.openTask(project.uid) }
            Spacer(Modifier.width(8.dp))
            MonoField(search, { search = it }, Modifier.width(160.dp), placeholder = "검색")
        }
        if (project != null) {
            // Progress, D-day and study slots each drop out when they are null or empty. The rest
            // are joined with " · ".
            val bits = listOfNotNull(Study.progressLabel(project), Study.daysLeft(project)?.let(Study::dDay),
                project.studySlots.takeIf { it.isNotEmpty() }?.joinToString(", ") { Study.slotLabel(it) })
            if (bits.isNotEmpty()) MonoText(bits.joinToString(" · "), size = 12, color = t.muted)
        }
        Spacer(Modifier.height(10.dp))
        MonoField(line, { line = it }, Modifier.fillMaxWidth(),
            placeholder = "할 일 추가 — 예: 내일 오후 3시 보고서 !1 매주 30분 전 알려줘", onEnter = {
                if (line.isNotBlank()) {
                    // The parser is given the current time and all project titles. If addSpoken
                    // returns null, the line stays and no confirmation is shown. Otherwise the
                    // confirmation is shown and the line is cleared. The open project's uid is
                    // passed along with the parsed line.
                    val r = QuickAddParser.parse(line, Dates.now(), data.projects.map { it.title })
                    VoiceTasks.addSpoken(store, prefs, r, project?.uid)?.let {
                        added = VoiceTasks.confirmation(it, r.remindMinutes)
                        line = ""
                    }
                }
            })
        // While the line is blank, the last confirmation is shown in the accent colour. Once
        // typing starts, a live parse of the line is shown instead, in the muted colour and after
        // an arrow.
        val preview = if (line.isBlank()) added
            else "→ " + VoiceTasks.editableLine(QuickAddParser.parse(line, Dates.now(), data.projects.map { it.title }))
        if (preview != null) MonoText(preview, Modifier.padding(top = 4.dp, start = 2.dp), size = 12,
            color = if (line.isBlank()) t.accent else t.muted)
        Spacer(Modifier.height(8.dp))
        // The empty message sits above the empty list, which still takes the remaining height.
        if (tasks.isEmpty()) MonoText("할 일이 없어요", Modifier.padding(top = 24.dp).align(Alignment.CenterHorizontally), color = t.muted)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            groups.forEach { g ->
                if (g.label != null) item(g.id) {
                    MonoText(g.label, Modifier.padding(vertical = 6.dp), size = 12, weight = FontWeight.SemiBold,
                        color = if (g.isDanger) t.danger else t.muted)
                }
                // Rows are keyed by uid, so a row keeps its identity when sorting or filtering
                // moves it.
                items(g.tasks, key = { it.uid }) { task ->
                    TaskRow(task, task.uid == ui.openTaskId, { TaskOps.toggleComplete(store, task.uid) }) { ui.openTask(task.uid) }
                }
            }
        }
    }
}

@Composable
private fun TaskRow(task: TaskItem, selected: Boolean, onCheck: () -> Unit, onOpen: () -> Unit) {
    val t = mono()
    Row(
        Modifier.fillMaxWidth().background(if (selected) t.sel else t.bg, RoundedCornerShape(6.dp))
            .clickable(onClick = onOpen).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskCheck(task.isDone, onCheck)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            MonoText(task.title.ifBlank { "제목 없음" }, color = if (task.isDone) t.muted else t.text, maxLines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                task.dueDate?.let { due ->
                    MonoText(if (task.hasDueTime) Dates.mmddTime(due) else Dates.monthDayKo(due), size = 11,
                        color = if (task.isOverdue) t.danger else t.muted)
                }
                if (task.repeatType != RepeatType.NONE)
                    MonoText("↻ " + task.repeatType.describe(task.repeatInterval, task.dueDate), size = 11, color = t.muted)
                // Shows done and total subtasks, for example "☑ 2/5".
                if (task.subtasks.isNotEmpty()) MonoText("☑ ${task.subtaskDone}/${task.subtasks.size}", size = 11, color = t.muted)
            }
        }
        // A priority with no badge shows nothing. When TaskPriorityColor gives no colour, the
        // badge is drawn in the muted colour.
        task.priority.badge?.let { MonoText(it, size = 11, weight = FontWeight.Bold, color = TaskPriorityColor(t)(task.priority) ?: t.muted) }
    }
}

/** 완료 체크 상자. */
@Composable
internal fun TaskCheck(done: Boolean, onClick: () -> Unit) {
    val t = mono()
    val shape = RoundedCornerShape(4.dp)
    // A done box is filled with the accent colour and shows a check in the background colour. An
    // open box is only outlined.
    Box(
        Modifier.size(18.dp).background(if (done) t.accent else t.bg, shape).border(1.dp, if (done) t.accent else t.muted, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { if (done) MonoText("✓", size = 11, color = t.bg, weight = FontWeight.Bold) }
}
