/*
 * Tests QuickAddParser on Korean quick-add lines and VoiceTasks.addSpoken, which turns a parse
 * result into a stored task. The fixed morning clock now, with its start of day, makes date math
 * exact in the parser-only tests. The store test parses against Dates.now(), so it compares with
 * Dates.today().
 */
package com.syremex.noteplanner.tasks

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.logic.QuickAddParser
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskPriority
import com.syremex.noteplanner.voice.VoiceTasks
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class QuickAddTest {
    /**
     * A fixed 10:00 clock, so 밤 12시 tonight lands on the next day's start in the last test.
     */
    private val now = Dates.ms(LocalDateTime.of(2025, 1, 10, 10, 0))
    private val today = Dates.startOfDay(now)

    private companion object { val dir: File = Files.createTempDirectory("np-tasks").toFile() }

    @Test
    fun `Enter saves the parsed line as a task in the open project, and an empty line adds nothing`() {
        val store = AppStore(File(dir, "quick.json"))
        val prefs = Prefs.get(Context(dir))
        val study = TaskItem(title = "공부", isProject = true)
        val work = TaskItem(title = "회사", isProject = true)
        store.upsertTask(study); store.upsertTask(work)
        val titles = store.current.projects.map { it.title }

        // As the screen does with the 회사 list open: a #tag wins over the open project.
        val r = QuickAddParser.parse("내일 오후 3시 보고서 !1 #공부 매주 30분 전", Dates.now(), titles)
        val t = VoiceTasks.addSpoken(store, prefs, r, work.uid)!!
        // 내일 오후 3시 is tomorrow at hour 15. The alert 30분 전 is due minus 1_800_000 ms.
        val due = Dates.at(Dates.addDays(Dates.today(), 1), 15)
        assertEquals(listOf("보고서", due, true, TaskPriority.HIGH, RepeatType.WEEKLY, due - 30 * 60_000L, study.uid),
            listOf(t.title, t.dueDate, t.hasDueTime, t.priority, t.repeatType, t.alertDate, t.projectId))
        // The store stamps updatedAt on saving, which may fall a millisecond after the item was made.
        assertEquals(t, store.current.task(t.uid)!!.copy(updatedAt = t.updatedAt))
        assertTrue(VoiceTasks.confirmation(t, r.remindMinutes).endsWith("30분 전에 알려 드릴게요."))

        // Without a tag the open project takes it; an undated line lands on today.
        val plain = VoiceTasks.addSpoken(store, prefs, QuickAddParser.parse("자료 정리", Dates.now(), titles), work.uid)!!
        assertEquals(work.uid to Dates.today(), plain.projectId to plain.dueDate)

        val before = store.current
        // A blank line returns null, and the unchanged state shows nothing was written.
        assertNull(VoiceTasks.addSpoken(store, prefs, QuickAddParser.parse("  ", Dates.now(), titles)))
        assertEquals(before, store.current)
    }

    @Test
    fun `impossible dates are not rolled into the next month`() {
        // February has no 30th, so the day is left null instead of rolling over into March.
        val r = QuickAddParser.parse("2/30 회의", now)
        assertNull(r.day)
        // A valid month and day parse to midnight of that day in the clock's year.
        assertEquals(Dates.ms(LocalDateTime.of(2025, 2, 28, 0, 0)), QuickAddParser.parse("2월 28일 회의", now).day)
    }

    @Test
    fun `시간 맞춰 asks for an on-time reminder and leaves the title`() {
        val r = QuickAddParser.parse("시간 맞춰 알려줘 회의", now)
        assertEquals("회의" to 0, r.title to r.remindMinutes)
    }

    @Test
    fun `밤 12시 is midnight, not noon`() {
        val r = QuickAddParser.parse("밤 12시 회의", now)
        // Midnight tonight is the start of tomorrow, so the due date is today plus one. With 내일 it
        // becomes today plus two.
        assertEquals(Dates.addDays(today, 1), r.dueDate)
        val tomorrow = QuickAddParser.parse("내일 밤 12시 회의", now)
        assertEquals(Dates.addDays(today, 2), tomorrow.dueDate)
        // 낮 12시 keeps hour 12, noon.
        assertEquals(12, QuickAddParser.parse("낮 12시 점심", now).hour)
    }
}
