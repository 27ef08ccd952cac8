/*
 * Drives reminders end to end on the desktop. Tasks are written to the shared AppStore on the
 * Swing thread. TaskReminders.start watches the store and records scheduled ids under "scheduled"
 * in the "reminders" preferences, and Notifier later raises DesktopTray toasts. The ui helper runs
 * a block on the Swing thread and rethrows its failure on the test thread. toast polls the toast
 * list there until a title shows up or time runs out. All tests share one temp folder and Context,
 * so toasts and preferences carry over between them, and timing rests on real clock waits.
 */
package com.syremex.noteplanner.notify

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.desktop.DesktopTray
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Reminders as main joins them: TaskReminders over the store, Notifier, DesktopTray's toasts. */
class TaskRemindersTest {
    private companion object {
        val dir: File = Files.createTempDirectory("np-remind").toFile()
        val ctx = Context(dir)
    }

    /**
     * The Result carries either the value or the exception out of invokeAndWait, so getOrThrow
     * rethrows a failure from the Swing thread in the test.
     */
    private fun <T> ui(block: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    /**
     * Checks every 100 ms until the deadline. It returns null on timeout so the caller's
     * assertNotNull fails instead of the test hanging.
     */
    private fun toast(title: String, ms: Long = 20_000): DesktopTray.Toast? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ui { DesktopTray.toasts.firstOrNull { it.title == title } }?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    @Test
    fun `an alert shows a sticky toast, edits and deletes reschedule or cancel, repeats go ahead`() {
        // The program changes the store on the main thread, where the store's own ticker runs too.
        val store = ui { AppStore.get(ctx) }
        TaskReminders.start(ctx)
        val now = Dates.now()
        // The alerts fall after the 15 s a slow first resync may take, with room for the edits' own.
        val at = now + 20_000
        // due is 60 s after the alert, which is the one-minute lead the expected toast body speaks
        // of.
        val due = at + 60_000
        val meeting = TaskItem(title = "회의", dueDate = due, hasDueTime = true, alertDate = at)
        val moved = TaskItem(title = "옮김", dueDate = due, hasDueTime = true, alertDate = at)
        val gone = TaskItem(title = "지움", dueDate = due, hasDueTime = true, alertDate = at)
        // The alert is 50 min ahead (3_000_000 ms), so it never fires during the test. Only its
        // repeat ids, checked at the end, show up.
        val daily = TaskItem(title = "운동", dueDate = now + 3_600_000, hasDueTime = true,
            alertDate = now + 3_000_000, repeatRaw = RepeatType.DAILY.raw)
        ui { listOf(meeting, moved, gone, daily).forEach { store.upsertTask(it) } }
        val sp = ctx.getSharedPreferences("reminders", 0)
        // Waits up to 15 s for gone to be recorded as scheduled. Only then do the edit and delete
        // below test rescheduling and cancelling an alert that is already pending.
        while ("task-${gone.uid}" !in sp.getStringSet("scheduled", emptySet())!! && Dates.now() < now + 15_000) Thread.sleep(50)
        assertTrue("task-${gone.uid}" in sp.getStringSet("scheduled", emptySet())!!)
        ui {
            // Moves this alert 10 min (600_000 ms) ahead, well past the test's end, so any toast
            // titled 옮김 would come from the old schedule.
            store.editTask(moved.uid) { it.copy(alertDate = now + 600_000, updatedAt = Dates.now()) }
            store.deleteTask(gone.uid)
        }

        // The 40 s limit covers the 20 s lead plus polling and first-resync delays.
        val shown = assertNotNull(toast("회의", 40_000))
        assertTrue(shown.sticky)
        assertEquals("1분 뒤, ${Spoken.day(due, at)} ${Spoken.time(due)}에 회의 일정이 있습니다.", shown.body)
        // The notifier polls every 5 s; by now the two changed alerts would have shown.
        Thread.sleep(maxOf(0, at + 6_000 - Dates.now()))
        assertTrue(ui { DesktopTray.toasts.none { it.title == "옮김" || it.title == "지움" } })
        val ids = sp.getStringSet("scheduled", null)!!
        // The daily task is expected under its own id plus the -r1 to -r3 suffixes for the next
        // repeats.
        assertTrue(ids.containsAll(listOf("task-${moved.uid}", "task-${daily.uid}", "task-${daily.uid}-r1",
            "task-${daily.uid}-r2", "task-${daily.uid}-r3")))
        assertTrue(ids.none { gone.uid in it })
    }

    @Test
    fun `a spoken reminder shows its toast and starts no speech process on Linux`() {
        Prefs.get(ctx).spokenReminders.value = true
        val before = ProcessHandle.current().children().count()
        Notifier.schedule(ctx, "speak-test", Dates.now() + 100, "말하기", "오늘 오후 3시에 말하기 일정이 있습니다.")
        assertNotNull(toast("말하기"))
        // Gives any speech process half a second to start before the child count is compared.
        Thread.sleep(500)
        // The process check runs only when os.name names neither Windows nor macOS.
        if (!System.getProperty("os.name").lowercase().let { "win" in it || "mac" in it }) {
            assertEquals(before, ProcessHandle.current().children().count())
        }
    }

    @Test
    fun `reminder and focus toasts stay, others close, at most four are kept`() {
        // Clears toasts left by the earlier tests, since the tray list is shared.
        ui { DesktopTray.toasts.clear() }
        Notifier.show(ctx, "a", "알림", "", Notifier.CHANNEL_REMINDERS)
        Notifier.show(ctx, "b", "집중", "", Notifier.CHANNEL_FOCUS)
        Notifier.show(ctx, "c", "브리핑", "", Notifier.CHANNEL_BRIEFING)
        // Only the reminders and focus channels give sticky toasts. The briefing one closes.
        assertEquals(listOf(true, true, false), ui { DesktopTray.toasts.map { it.sticky } })
        // Three more toasts bring the total to six. The expected list shows the two oldest, both
        // sticky, dropped, so stickiness does not exempt a toast from the cap of four.
        repeat(3) { Notifier.show(ctx, "d$it", "추가 $it", "") }
        assertEquals(listOf("브리핑", "추가 0", "추가 1", "추가 2"), ui { DesktopTray.toasts.map { it.title } })
    }

    @Test
    fun `the tray menu runs its items, a null item being a separator`() {
        val opened = mutableListOf<String>()
        // The null entry becomes a non-menu-item separator, so four components come from four
        // entries, and indices 1 and 3 are the second and fourth actions.
        val menu = DesktopTray.buildMenu(listOf("열기" to { opened += "열기" }, "캘린더" to { opened += "캘린더" }, null,
            "끝내기" to { opened += "끝내기" }))
        assertEquals(4, menu.componentCount)
        (menu.getComponent(1) as javax.swing.JMenuItem).doClick()
        (menu.getComponent(3) as javax.swing.JMenuItem).doClick()
        assertEquals(listOf("캘린더", "끝내기"), opened)
        assertFalse(menu.getComponent(2) is javax.swing.JMenuItem)
    }
}
