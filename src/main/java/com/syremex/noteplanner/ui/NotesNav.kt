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
 * Geteilte Notiz-Navigation: jede Navigation führt über diese Schicht
 * statt über direkte ui-Aufrufe.
 */
class NotesNav(
    private val store: AppStore,
    private val ui: UiState,
    /** Setzt den Notiz-Filter. */
    private val setFilter: (NotesFilter) -> Unit,
    private val currentFilter: () -> NotesFilter,
) {
    /**
     * Read only by showTag.
     */
    var phone = false

    fun open(note: Note) {
        // Ein Tag-Filter fällt beim Öffnen auf „Alle" zurück.
        if (currentFilter() is NotesFilter.Tag) setFilter(NotesFilter.All)
        ui.tab = MainTab.NOTES
        ui.openNoteId = note.uid
    }

    /** Neue, leere Notiz anlegen und direkt öffnen. */
    fun newNote() {
        val n = Note(title = "", date = Dates.today())
        store.upsertNote(n)
        // Resets to All whatever filter was active, not just a tag filter.
        setFilter(NotesFilter.All)
        open(n)
    }

    fun openToday() {
        val today = Dates.now()
        // Tagesnotiz = markierte Notiz am heutigen Tag, sonst eine neue anlegen.
        val existing = store.current.notes.firstOrNull { it.isDaily && Dates.isSameDay(it.date, today) }
        val note = existing ?: run {
            val n = Note(title = "", date = Dates.today(), isDaily = true)
            store.upsertNote(n)
            n
        }
        open(note)
    }

    /** Projekt-Aufgaben leben nur im Projektfilter. */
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
        // Phone: von einer geöffneten Notiz zurück auf die (nun gefilterte) Liste.
        if (phone) ui.openNoteId = null
    }

    fun close() { ui.openNoteId = null }
}
