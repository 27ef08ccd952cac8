/*
 * Checks that values written to Prefs reach the code that reads them: VoiceTasks.addSpoken applies
 * the default priority and event length to parsed quick-add lines, and FocusTimer.resetDuration
 * takes up a new focus length. It also checks searchResults over an AppData built in memory. Prefs
 * and FocusTimer come from get(ctx), and every test instance builds its Context on the class's one
 * temp folder.
 */
package com.syremex.noteplanner.settings

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.focus.FocusTimer
import com.syremex.noteplanner.logic.QuickAddParser
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskPriority
import com.syremex.noteplanner.model.TaskStatus
import com.syremex.noteplanner.ui.searchResults
import com.syremex.noteplanner.voice.VoiceTasks
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsTest {
    // Prefs and FocusTimer are one instance per process: one folder for the whole class.
    private companion object { val dir: File = Files.createTempDirectory("np-settings").toFile() }
    private val ctx = Context(dir)

    @Test
    fun `the default priority and event length set in settings go to the next quick-added task`() {
        val prefs = Prefs.get(ctx)
        prefs.defaultPriority.value = TaskPriority.HIGH.raw
        prefs.defaultEventMinutes.value = 45
        val store = AppStore(File(dir, "store.json"))
        // The !! fails the test if addSpoken refused the line. With no priority in the line, the
        // HIGH default must apply.
        val plain = VoiceTasks.addSpoken(store, prefs, QuickAddParser.parse("우유 사기"))!!
        assertEquals(TaskPriority.HIGH.raw, plain.priorityRaw)
        // The line carries a time, so the task gets the 45-minute default length, while "!3" sets
        // its own priority.
        val timed = VoiceTasks.addSpoken(store, prefs, QuickAddParser.parse("회의 내일 오후 3시 !3"))!!
        assertEquals(45, timed.blockMinutes)
        // A priority written in the line wins over the default.
        assertEquals(TaskPriority.LOW, timed.priority)
        // Both added tasks were saved to the store's state.
        assertEquals(2, store.current.tasks.size)
    }

    @Test
    fun `a focus length changed in settings resets the idle timer to it`() {
        Prefs.get(ctx).focusMinutes.value = 40
        val timer = FocusTimer.get(ctx)
        timer.resetDuration()
        // 40 minutes is 2_400_000 ms. Equal remaining and total values mean the reset leaves the
        // timer idle at full length.
        assertEquals(40 * 60_000L, timer.state.value.remainingMs)
        assertEquals(40 * 60_000L, timer.state.value.totalMs)
    }

    @Test
    fun `search finds tasks and notes by title or body ignoring case, and nothing for a blank query`() {
        // t2 matches only through its note and is marked done. p is a project whose title matches.
        // n1 matches through its content, and n2 through an uppercase title. t3 and n3 do not
        // match.
        val data = AppData(
            tasks = listOf(
                TaskItem(uid = "t1", title = "Budget 정리"),
                TaskItem(uid = "t2", title = "장보기", note = "buy BUDGET milk", statusRaw = TaskStatus.DONE.raw),
                TaskItem(uid = "p", title = "budget project", isProject = true),
                TaskItem(uid = "t3", title = "운동"),
            ),
            notes = listOf(
                Note(uid = "n1", title = "회의록", content = "the budget plan"),
                Note(uid = "n2", title = "BUDGET 2025"),
                Note(uid = "n3", title = "일기", content = "nothing"),
            ),
        )
        val (tasks, notes) = searchResults(data, "budget")
        // p is missing from the expected set though its title matches, so projects are not
        // returned. The done t2 still is.
        assertEquals(setOf("t1", "t2"), tasks.map { it.uid }.toSet())
        assertEquals(setOf("n1", "n2"), notes.map { it.uid }.toSet())
        // A whitespace-only query returns two empty lists rather than everything.
        val (none, noNotes) = searchResults(data, "  ")
        assertTrue(none.isEmpty() && noNotes.isEmpty())
    }
}
