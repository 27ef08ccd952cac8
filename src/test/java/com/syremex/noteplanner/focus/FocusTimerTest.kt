/*
 * Tests FocusTimer as the Focus screen uses it: every call runs on the Swing event thread through
 * ui, and results are read from state. The companion keeps one temporary Context for the whole
 * class, so AppStore.get and Prefs.get return the same store and preferences across tests, and
 * tests that change preferences put them back. launch builds a new timer through its private
 * constructor, optionally after writing a saved state into the focus_timer preferences; this is
 * how restarts, and periods that ran out while the program was closed, are simulated. Finished
 * periods are checked through the store's sessions and the toasts DesktopTray collects.
 */
package com.syremex.noteplanner.focus

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.desktop.DesktopTray
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The timer as the Focus screen drives it: calls on the UI thread, state read from `state`. */
class FocusTimerTest {
    private companion object {
        val dir: File = Files.createTempDirectory("np-focus").toFile()
        val ctx = Context(dir)
    }

    /**
     * This is a getter, so each use asks AppStore.get for the store tied to the shared context.
     */
    private val store get() = AppStore.get(ctx)

    /**
     * Runs block on the Swing event thread and waits for it; runCatching carries any exception
     * back so it is rethrown on the test thread.
     */
    private fun <T> ui(block: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    /** A start of the program (what FocusTimer.get builds), optionally over a saved timer state. */
    private fun launch(phase: FocusPhase? = null, running: Boolean = false, endAt: Long = 0, remaining: Long = 0,
                       total: Long = 0, focusStart: Long = 0, taskId: String? = null): FocusTimer {
        if (phase != null) ctx.getSharedPreferences("focus_timer", 0).edit()
            .putInt("phase", phase.raw).putBoolean("isActive", true).putBoolean("isRunning", running)
            .putLong("endAt", endAt).putLong("remaining", remaining).putLong("total", total)
            .putLong("focusStart", focusStart).putInt("completedInCycle", 0).putString("taskId", taskId).apply()
        // Calling the private constructor directly makes a fresh instance on every call, and each
        // one reads the saved state.
        val make = FocusTimer::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        return ui { make.newInstance(ctx) }
    }

    private fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Checks the condition on the UI thread every 50 ms until it holds or the time runs out.
        while (System.currentTimeMillis() < end) { if (ui(cond)) return true; Thread.sleep(50) }
        return false
    }

    private fun toasts(title: String) = ui { DesktopTray.toasts.filter { it.title == title } }

    @Test
    fun `phase chosen while idle, start and pause, skip, reset and the linked task`() {
        val t = launch()
        val task = TaskItem(title = "보고서 쓰기").also { ui { store.upsertTask(it) } }
        ui { t.select(FocusPhase.SHORT) }
        assertEquals(FocusPhase.SHORT, t.state.value.phase)
        // Selecting a phase while idle also resets the remaining time to that phase's full length.
        assertEquals(t.minutes(FocusPhase.SHORT) * 60_000L, t.state.value.remainingMs)
        ui { t.toggle(); t.select(FocusPhase.LONG) }
        assertTrue(t.state.value.isRunning)
        assertEquals(FocusPhase.SHORT, t.state.value.phase, "no phase change while a period runs")
        Thread.sleep(300)
        // The second toggle pauses the timer; after 300 ms of running, some time has been used.
        ui { t.toggle() }
        val paused = t.state.value
        assertTrue(paused.isActive && !paused.isRunning && paused.remainingMs < paused.totalMs)
        Thread.sleep(300)
        // While paused, the remaining time stays fixed.
        assertEquals(paused.remainingMs, t.state.value.remainingMs)
        ui { t.skip() }
        // Skipping a short break returns the timer to an idle focus phase.
        assertEquals(FocusPhase.FOCUS, t.state.value.phase)
        assertFalse(t.state.value.isActive)
        // Clearing the task after focus has started does not unlink it.
        ui { t.setTask(task.uid); t.toggle(); t.setTask(null) }
        assertEquals(task.uid, t.state.value.taskId, "the task stays while its focus runs")
        ui { t.reset() }
        assertFalse(t.state.value.isActive)
        // The run lasted well under a minute, so reset records no session.
        assertTrue(store.current.sessions.none { it.taskId == task.uid }, "under a minute is not recorded")
    }

    @Test
    fun `durations come from the prefs, zero falls back, resetDuration only while idle`() {
        val prefs = Prefs.get(ctx)
        val t = launch()
        try {
            prefs.focusMinutes.value = 1
            // A break length of zero is not used, and SHORT falls back to five minutes.
            prefs.breakMinutes.value = 0
            ui { t.resetDuration() }
            assertEquals(60_000L, t.state.value.totalMs)
            assertEquals(5, t.minutes(FocusPhase.SHORT))
            // Once the timer runs, resetDuration no longer applies the changed focus length.
            ui { t.toggle() }
            prefs.focusMinutes.value = 25
            ui { t.resetDuration() }
            assertEquals(60_000L, t.state.value.totalMs)
        } finally {
            // Stops the timer and restores the shared preference values.
            ui { t.reset() }
            prefs.focusMinutes.value = 25
            prefs.breakMinutes.value = 5
        }
    }

    @Test
    fun `a finished focus period is stored with its task, notified once, and deletable`() {
        val task = TaskItem(title = "독서").also { ui { store.upsertTask(it) } }
        ui { DesktopTray.toasts.clear() }
        val now = Dates.now()
        // One second remains of a 60-second period that started 59 seconds ago, so the saved
        // session counts 60 focus seconds.
        val t = launch(FocusPhase.FOCUS, remaining = 1_000, total = 60_000, focusStart = now - 59_000, taskId = task.uid)
        ui { t.toggle() }
        assertTrue(waitFor(20_000) { t.state.value.phase == FocusPhase.SHORT }, "the break follows")
        val s = store.current.sessions.single { it.taskId == task.uid }
        assertTrue(s.completed && s.focusSeconds == 60 && s.title == "독서" && Dates.isToday(s.startDate))
        // The completion toast names the task and is marked sticky.
        val shown = toasts("집중 완료").single()
        assertEquals("독서 — 잠시 쉬어 가세요.", shown.body)
        assertTrue(shown.sticky)
        ui { t.reset() }
        ui { store.deleteSession(s.uid) }
        assertTrue(store.current.sessions.none { it.uid == s.uid })
    }

    @Test
    fun `a break ends with a single toast`() {
        ui { DesktopTray.toasts.clear() }
        val t = launch(FocusPhase.SHORT, remaining = 1_000, total = 300_000)
        ui { t.toggle() }
        assertTrue(waitFor(20_000) { !t.state.value.isActive })
        // The notifier polls every 5 s: a copy left scheduled would show by then.
        Thread.sleep(6_000)
        assertEquals(1, toasts("휴식 끝").size)
        // When the break ends, the timer is back on focus.
        assertEquals(FocusPhase.FOCUS, t.state.value.phase)
    }

    @Test
    fun `the timer survives a restart, and a period that ran out meanwhile is recorded without a toast`() {
        val first = launch()
        ui { first.select(FocusPhase.FOCUS); first.toggle() }
        val before = first.state.value
        // A second instance reads the state the first one saved: the same start, and at most 15 s
        // less remaining.
        val again = launch()
        val after = again.state.value
        assertTrue(after.isActive && after.isRunning && after.phase == FocusPhase.FOCUS)
        assertEquals(before.focusStart, after.focusStart)
        assertTrue(after.remainingMs in (before.remainingMs - 15_000)..before.remainingMs)
        // Both instances share the saved state, so both are reset.
        ui { first.reset(); again.reset() }

        ui { DesktopTray.toasts.clear() }
        val now = Dates.now()
        // The timer is saved as running with an end two minutes in the past. The new timer records
        // the finished focus as it is built, moves to a short break and shows no toast, even
        // though the task id matches no stored task.
        val late = launch(FocusPhase.FOCUS, running = true, endAt = now - 120_000, total = 60_000,
            focusStart = now - 180_000, taskId = "gone")
        assertNotNull(store.current.sessions.singleOrNull { it.taskId == "gone" && it.completed })
        assertEquals(FocusPhase.SHORT, late.state.value.phase)
        assertTrue(toasts("집중 완료").isEmpty())
        ui { late.reset() }
    }
}
