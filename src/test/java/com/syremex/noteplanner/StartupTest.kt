/*
 * These tests check the app's startup paths: settings and SharedPreferences files written through
 * one Context and read back through a new Context on the same folder, the desktop single-instance
 * handoff, AppStore saving and loading with the sample data, how an unreadable data file is
 * handled, and the window's keyboard shortcuts. Each test works in new temporary folders, except
 * that the Prefs tests share prefsDir.
 */
package com.syremex.noteplanner

import android.content.Context
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.data.SampleData
import com.syremex.noteplanner.desktop.DesktopApp
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.ui.MainTab
import com.syremex.noteplanner.ui.UiState
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StartupTest {
    private fun tmp(): File = Files.createTempDirectory("np").toFile()

    // Prefs is one instance per process, bound to the first folder it is given.
    private companion object { val prefsDir: File = Files.createTempDirectory("np-prefs").toFile() }

    @Test
    fun `a setting changed in one run is read back in the next`() {
        val dir = prefsDir
        val prefs = Prefs.get(Context(dir))
        prefs.appearance.value = 2
        prefs.spokenReminders.value = true
        // A new Context reads the file the first one wrote, as a restart does.
        val again = Context(dir).getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals(2, again.getInt("appearance", 0))
        assertTrue(again.getBoolean("spokenReminders", false))
    }

    @Test
    fun `putString null removes the key and string sets persist`() {
        val dir = tmp()
        val sp = Context(dir).getSharedPreferences("focus_timer", 0)
        // 5,000,000,000 is beyond the Int range, so this checks that longs come back whole.
        sp.edit().putString("task", "a").putStringSet("ids", setOf("1", "2")).putLong("end", 5_000_000_000L).apply()
        // A null string removes the key, so the read below gets its null default. The set and the
        // long from the earlier write are kept.
        sp.edit().putString("task", null).apply()
        val again = Context(dir).getSharedPreferences("focus_timer", 0)
        assertNull(again.getString("task", null))
        assertEquals(setOf("1", "2"), again.getStringSet("ids", emptySet()))
        assertEquals(5_000_000_000L, again.getLong("end", 0))
    }

    @Test
    fun `a second launch hands its tab to the running one`() {
        // The data folder is pointed at a new temporary folder before the single-instance lock is
        // taken.
        System.setProperty("noteplanner.dataDir", tmp().path)
        assertTrue(DesktopApp.acquireSingleInstance())
        val got = ArrayBlockingQueue<String>(1)
        // Null requests become "" because ArrayBlockingQueue does not accept null. poll waits up
        // to 20 seconds and gives null if nothing arrives, which fails the assertion.
        DesktopApp.watchOpenRequests { got.offer(it ?: "") }
        DesktopApp.requestOpen("calendar")
        assertEquals("calendar", got.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun `the store saves and loads, with the sample data on first start`() {
        val dir = tmp()
        val file = File(dir, "noteplanner.json")
        val store = AppStore(file)
        // This test adds only a task, so the check that notes are not empty depends on the sample
        // data being inserted.
        SampleData.insertIfNeeded(store, Prefs.get(Context(prefsDir)))
        store.upsertTask(TaskItem(title = "저장 확인"))
        // saveNow writes the file before a second AppStore reads it.
        store.saveNow()
        val loaded = AppStore(file).current
        assertTrue(loaded.tasks.any { it.title == "저장 확인" })
        assertTrue(loaded.notes.isNotEmpty())
        assertEquals(store.current.tasks.size, loaded.tasks.size)
    }

    @Test
    fun `an unreadable data file is set aside and the photos it names are kept`() {
        val dir = tmp()
        BlobStore.init(Context(dir))
        val photo = BlobStore.put(byteArrayOf(7, 7, 7))
        File(dir, "noteplanner.json").writeText("{ broken")
        val store = AppStore(File(dir, "noteplanner.json"))
        store.cleanUnusedBlobs()
        // The broken file is renamed with the prefix "noteplanner.json.broken-", and the store
        // starts with empty data.
        assertTrue(store.current.dietLogs.isEmpty() && dir.list()!!.any { it.startsWith("noteplanner.json.broken-") })
        // Cleaning unused blobs after a failed load still leaves the photo on disk.
        assertTrue(BlobStore.has(photo))
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `Ctrl+4 switches tabs and the window takes its typed 4, other typing goes on to the field`() {
        val ui = UiState()
        // Each keystroke becomes a key-down event followed by a typed-character event with the
        // same modifiers, and each result is true when windowShortcut consumed that event.
        fun pressAndType(key: Key, c: Char, ctrl: Boolean = true, shift: Boolean = false) = listOf(
            KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift),
            KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, isCtrlPressed = ctrl, isShiftPressed = shift),
        ).map { windowShortcut(it, ui) }
        // Ctrl+4 consumes both events and selects the FOCUS tab, so the typed 4 never reaches a
        // text field.
        assertEquals(listOf(true, true), pressAndType(Key.Four, '4'))
        assertEquals(MainTab.FOCUS, ui.tab)
        assertEquals(listOf(true, true), pressAndType(Key.Comma, ','))
        // Plain 4, numpad 4, Ctrl+V and Ctrl+Shift+4 each get false for both events, so they pass
        // on to the focused field.
        val ignored = listOf(pressAndType(Key.Four, '4', ctrl = false), pressAndType(Key.NumPad4, '4'),
            pressAndType(Key.V, 'v'), pressAndType(Key.Four, '4', shift = true))
        assertEquals(List(4) { listOf(false, false) }, ignored)
    }
}
