/*
 * Performs every note and task navigation by setting the tab, the open note or task and the
 * filters in UiState. Filters change only through the callbacks. Notes are created in the store
 * when a target doesn't exist yet. The caller sets phone, which only changes how showTag leaves an
 * open note.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.LinkIndex
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.logic.TaskQueries
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem

/**
 * Shared note navigation: every navigation goes through this layer
 * instead of direct ui calls.
 */
class NotesNav(
    private val store: AppStore,
    private val ui: UiState,
    /** Sets the note filter. */
    private val setFilter: (NotesFilter) -> Unit,
    private val currentFilter: () -> NotesFilter,
) {
    /**
     * Read only by showTag.
     */
    var phone = false

    fun open(note: Note) {
        // A tag filter falls back to "All" on opening.
        if (currentFilter() is NotesFilter.Tag) setFilter(NotesFilter.All)
        ui.tab = MainTab.NOTES
        ui.openNoteId = note.uid
    }

    /** Creates a new, empty note and opens it right away. */
    fun newNote() {
        val n = Note(title = "", date = Dates.today())
        store.upsertNote(n)
        // Resets to All whatever filter was active, not just a tag filter.
        setFilter(NotesFilter.All)
        open(n)
    }

    fun openToday() {
        val today = Dates.now()
        // The daily note is the note marked daily for today; otherwise a new one is created.
        val existing = store.current.notes.firstOrNull { it.isDaily && Dates.isSameDay(it.date, today) }
        val note = existing ?: run {
            val n = Note(title = "", date = Dates.today(), isDaily = true)
            store.upsertNote(n)
            n
        }
        open(note)
    }

    /** Project tasks live only in the project filter. */
    fun openTask(task: TaskItem) {
        // The project is looked up as a task by projectId. A project task switches to that
        // project's filter, a done task to Completed. Otherwise the current filter stays unless
        // running it on a one-element list drops the task; then it falls back to All.
        val project = task.projectId?.let { store.current.task(it) }
        if (project != null) ui.taskFilter = TaskFilter.Project(project.uid)
        else if (task.isDone) ui.taskFilter = TaskFilter.Completed
        else if (task !in TaskQueries.filter(listOf(task), ui.taskFilter, true)) ui.taskFilter = TaskFilter.All
        ui.tab = MainTab.TASKS
        ui.openTask(task.uid)
    }

    fun openLink(title: String) {
        val all = store.current
        val linkIndex = LinkIndex(all.notes, all.tasks)
        // The title is tried as a note, then as a task. Only when neither matches is a new note
        // with that title created and opened.
        linkIndex.note(title)?.let { open(it); return }
        linkIndex.task(title)?.let { openTask(it); return }
        val n = Note(title = title, date = Dates.today())
        store.upsertNote(n)
        open(n)
    }

    fun showTag(tag: String) {
        setFilter(NotesFilter.Tag(tag))
        ui.tab = MainTab.NOTES
        // Phone: from an open note back to the (now filtered) list.
        if (phone) ui.openNoteId = null
    }

    fun close() { ui.openNoteId = null }
}
