/*
 * Exercises the task layer: TaskQueries filtering and ordering over a plain list, TaskOps
 * completing tasks through an AppStore that also rewrites note checklists, TaskActions rolling
 * repeating tasks forward, and the detail commit, note-link lookup and project deletion. Each
 * storage test builds its own AppStore, so no test sees another's data.
 */
package com.syremex.noteplanner.tasks

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.LinkIndex
import com.syremex.noteplanner.logic.TaskActions
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskOps
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.logic.TaskSort
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskStatus
import com.syremex.noteplanner.ui.taskDetailCommit
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TaskListTest {
    /**
     * Every call makes a new temporary directory, so each store starts empty and independent.
     */
    private fun store() = AppStore(File(Files.createTempDirectory("np-tasks").toFile(), "d.json"))
    private val today = Dates.today()

    @Test
    fun `each list shows its own tasks, never the projects`() {
        val p = TaskItem(title = "앱", isProject = true, dueDate = today)
        val due = TaskItem(title = "오늘", dueDate = Dates.at(today, 9), priorityRaw = 1)
        val high = TaskItem(title = "급함", dueDate = Dates.at(today, 18), priorityRaw = 3)
        val late = TaskItem(title = "지난", dueDate = Dates.addDays(today, -2))
        val inP = TaskItem(title = "출시", projectId = p.uid)
        val done = TaskItem(title = "끝", dueDate = today).withStatus(TaskStatus.DONE)
        val all = listOf(p, due, high, late, inP, done)
        fun list(f: TaskFilter, shown: Boolean = true) =
            TaskQueries.filter(all, f, shown, "", TaskSort.of(0)).map { it.title }
        // Today takes the task overdue by two days and skips the project even though it is due
        // today, and the expected order puts the priority 3 task ahead of the priority 1 task.
        assertEquals(listOf("급함", "오늘", "지난"), list(TaskFilter.Today))
        assertEquals(listOf("지난"), list(TaskFilter.Overdue))
        assertEquals(listOf("출시"), list(TaskFilter.Project(p.uid)))
        // With shown false, All leaves out the completed task, and the project appears only
        // through its child task.
        assertEquals(listOf("급함", "오늘", "지난", "출시"), list(TaskFilter.All, shown = false))
        assertEquals(listOf("끝"), list(TaskFilter.Completed))
    }

    @Test
    fun `ticking completes a task and its note checklist, and rolls a repeating one`() {
        val s = store()
        val t = TaskItem(title = "보고서", dueDate = today)
        val daily = TaskItem(title = "운동", dueDate = Dates.at(today, 7), repeatRaw = RepeatType.DAILY.raw)
        val n = Note(title = "메모", content = "- [ ] [[보고서]]\n- [ ] 기타")
        s.upsertTask(t); s.upsertTask(daily); s.upsertNote(n)
        // Completing the task also ticks the note's checklist line that links its title, while the
        // other unchecked line stays as it was.
        TaskOps.toggleComplete(s, t.uid)
        TaskOps.toggleComplete(s, daily.uid)
        assertTrue(s.current.task(t.uid)!!.isDone)
        assertEquals("- [x] [[보고서]]\n- [ ] 기타", s.current.note(n.uid)!!.content)
        val rolled = s.current.task(daily.uid)!!
        // A daily repeat is not left done; its due date moves one day ahead and keeps the 7:00
        // time.
        assertEquals(Dates.at(Dates.addDays(today, 1), 7) to false, rolled.dueDate to rolled.isDone)
    }

    @Test
    fun `a rolled repeat keeps its alert the same lead before the new due date`() {
        // 2nd Tuesday of June 2025, alert the day before: the next one is 2025-07-08.
        val due = Dates.ms(LocalDateTime.of(2025, 6, 10, 9, 0))
        // The alert is exactly 86,400,000 ms (one day) before the due date, and the test checks
        // that the same lead holds after the roll.
        val t = TaskItem(dueDate = due, alertDate = due - 86_400_000L,
            repeatRaw = RepeatType.MONTHLY_WEEKDAY.raw, repeatInterval = 2)
        val next = TaskActions.toggledComplete(t)
        assertEquals(Dates.ms(LocalDateTime.of(2025, 7, 8, 9, 0)), next.dueDate)
        assertEquals(next.dueDate!! - 86_400_000L, next.alertDate)
    }

    @Test
    fun `the detail saves only a real edit, finds linked notes, and a deleted project takes its tasks`() {
        val s = store()
        val p = TaskItem(title = "앱", isProject = true)
        val t = TaskItem(title = "출시", note = "[[회의록]] 참고", projectId = p.uid, updatedAt = 5)
        // With touch false, the stored task keeps updatedAt 5, which the next two assertions
        // compare against.
        s.upsertTask(p); s.upsertTask(t, touch = false)
        taskDetailCommit(s, t.uid, "출시", "[[회의록]] 참고")
        // Committing the same title and note counts as no edit, so updatedAt stays 5.
        assertEquals(5L, s.current.task(t.uid)!!.updatedAt)
        taskDetailCommit(s, t.uid, "출시 준비", "[[회의록]] 참고")
        assertTrue(s.current.task(t.uid)!!.let { it.title == "출시 준비" && it.updatedAt > 5 })

        val notes = listOf(Note(title = "회의록"), Note(title = "일지", content = "- [ ] [[출시 준비]]"), Note(title = "기타"))
        // The first note matches because the task's note links it, and the second because its
        // checklist links the task's new title; the third has neither link.
        assertEquals(listOf("회의록", "일지"), LinkIndex.notesLinkedTo(s.current.task(t.uid)!!, notes).map { it.title })

        // Deleting the project also removes its task, so the store is left with no tasks at all.
        s.deleteTask(p.uid)
        assertEquals(emptyList(), s.current.tasks)
    }
}
