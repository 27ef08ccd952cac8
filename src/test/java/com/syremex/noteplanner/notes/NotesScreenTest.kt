/*
 * Exercises the notes tab through the helpers and navigation object the screen calls, against a
 * real AppStore written to a temporary file. notesShown filters and orders a note list.
 * notesBlocks splits a body into view blocks whose line numbers and table indices are handed back
 * to NoteText and TableFormat to edit the same text. NotesNav opens, creates and resolves links
 * through the store and a UiState. The Nav holder gives each test a fresh file with its own seeded
 * notes and tasks, then exposes the filter, tab and open ids the nav leaves behind.
 */
package com.syremex.noteplanner.notes

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.LinkIndex
import com.syremex.noteplanner.logic.NoteText
import com.syremex.noteplanner.logic.TableFormat
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.ui.MainTab
import com.syremex.noteplanner.ui.NotesBlock
import com.syremex.noteplanner.ui.NotesFilter
import com.syremex.noteplanner.ui.NotesNav
import com.syremex.noteplanner.ui.TableRows
import com.syremex.noteplanner.ui.UiState
import com.syremex.noteplanner.ui.notesBlocks
import com.syremex.noteplanner.ui.notesShown
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The list, view mode and links of the notes tab, through what the screen calls. */
class NotesScreenTest {
    /**
     * Builds one isolated screen: a store on a new temp file seeded in a single update, a fresh
     * UiState, and a filter variable that NotesNav can only reach through the setter and getter
     * lambdas.
     */
    private class Nav(notes: List<Note> = emptyList(), tasks: List<TaskItem> = emptyList()) {
        val store = AppStore(File(Files.createTempDirectory("np-notes").toFile(), "data.json"))
            .also { s -> s.update { it.copy(notes = notes, tasks = tasks) } }
        val ui = UiState()
        /**
         * Starts on Pinned so the newNote test can see the nav switch the filter to All.
         */
        var filter: NotesFilter = NotesFilter.Pinned
        val nav = NotesNav(store, ui, { filter = it }, { filter })
    }

    @Test
    fun `the list filters, puts pinned first, newest next and keeps split parts together`() {
        // The parts get updatedAt 10 and 30 with M at 20 between them. Newest-first alone would
        // give a2, M, a1, so the expected pinned, a1, a2, M shows the parts staying adjacent in
        // part order.
        val a1 = Note(title = "Trip (1/2)", updatedAt = 10)
        val a2 = Note(title = "Trip (2/2)", updatedAt = 30)
        val pinned = Note(title = "P", isPinned = true, updatedAt = 1, content = "see #Work")
        val mid = Note(title = "M", updatedAt = 20, isDaily = true, content = "#work/plan")
        // Deliberately out of order, so the result comes from the sort and not from the input
        // order.
        val all = listOf(a1, mid, a2, pinned)
        assertEquals(listOf(pinned, a1, a2, mid), notesShown(all, NotesFilter.All))
        assertEquals(listOf(pinned), notesShown(all, NotesFilter.Pinned))
        assertEquals(listOf(mid), notesShown(all, NotesFilter.Daily))
        // A tag matches whole and ignoring case: #work/plan is another tag.
        assertEquals(listOf(pinned), notesShown(all, NotesFilter.Tag("work")))
    }

    @Test
    fun `new and today's note open through the nav, today's only once`() {
        val n = Nav()
        n.nav.openToday()
        // single() fails the test if openToday created no note or more than one.
        val daily = n.store.current.notes.single()
        assertTrue(daily.isDaily)
        assertEquals(daily.uid, n.ui.openNoteId)
        // Closing first means the second openToday has to find the existing daily note rather than
        // just seeing it still open.
        n.nav.close()
        n.nav.openToday()
        assertEquals(1, n.store.current.notes.size)
        n.nav.newNote()
        assertEquals(2, n.store.current.notes.size)
        assertEquals(NotesFilter.All, n.filter)
        assertEquals(MainTab.NOTES, n.ui.tab)
    }

    @Test
    fun `view blocks carry the line a check ticks and the index a table is written back at`() {
        val text = "# T\n```\n| x | y |\n| - | - |\n```\n- [ ] milk\n  - sub\n\n| a | b |\n| - | - |\n| 1 | 2 |\n2) two\n> q\n---"
        val blocks = notesBlocks(text)
        assertEquals(
            listOf(
                NotesBlock.Heading(1, "T"), NotesBlock.Code("| x | y |\n| - | - |"), NotesBlock.Check(5, false, "milk"),
                NotesBlock.Bullet("sub", 1), NotesBlock.Blank, NotesBlock.Table(0, listOf(listOf("a", "b"), listOf("1", "2"))),
                NotesBlock.Numbered("2", "two"), NotesBlock.Quote("q"), NotesBlock.Rule,
            ),
            blocks,
        )
        val check = blocks[2] as NotesBlock.Check
        // The block's line number goes straight into settingChecklist, so blocks and the editing
        // helpers must count lines the same way.
        val ticked = NoteText.settingChecklist(text, check.line, !check.done)
        assertTrue("- [x] milk" in ticked)
        val table = blocks[5] as NotesBlock.Table
        // Sets row 1, column 1 (the "2" cell) to "22" and writes the table back at index 0 of the
        // already ticked text.
        val edited = TableFormat.replaceTable(ticked, table.index, TableRows.set(table.rows, 1, 1, "22"))
        // single() also confirms that the fenced pseudo-table is not counted as a table after the
        // write-back.
        assertEquals(listOf(listOf("a", "b"), listOf("1", "22")), TableFormat.findTables(edited).single().rows)
        // The unchanged start shows the write-back left the heading and the fenced block alone.
        assertTrue(edited.startsWith("# T\n```\n| x | y |"))
    }

    @Test
    fun `a link opens its note, else a task, else makes the note`() {
        val task = TaskItem(title = "Call Bob")
        val plan = Note(title = "Plan", content = "[[call bob]] [[Ideas]] [[Gone]]")
        val n = Nav(listOf(plan), listOf(task))
        // The lowercase link matches the task titled "Call Bob", so task titles match ignoring
        // case and switch the tab to TASKS.
        n.nav.openLink("call bob")
        assertEquals(MainTab.TASKS, n.ui.tab)
        assertEquals(task.uid, n.ui.openTaskId)
        // No note or task is titled Ideas, so the nav creates the note and opens it on the NOTES
        // tab.
        n.nav.openLink("Ideas")
        val ideas = n.store.current.notes.single { it.title == "Ideas" }
        assertEquals(ideas.uid, n.ui.openNoteId)
        assertEquals(MainTab.NOTES, n.ui.tab)
        // The side panel: linked notes and tasks of Plan, and Plan as a backlink of Ideas.
        val index = LinkIndex(n.store.current.notes, n.store.current.tasks)
        // Gone is never opened, so no note exists for it and only Ideas is listed.
        assertEquals(listOf(ideas), index.linkedNotes(plan))
        assertEquals(listOf(task), index.linkedTasks(plan))
        assertEquals(listOf(plan), LinkIndex.backlinks(ideas, n.store.current.notes))
    }
}
