/*
 * Builds lowercase title maps from notes and non-project tasks once, at construction, then
 * resolves the link titles that NoteText.links pulls from content into those objects. The instance
 * lookups use only these maps. The companion functions scan a whole note list instead, so they
 * need no index. distinctBy runs before associateBy, so the first item for each lowercase title is
 * kept rather than the last.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem

/**
 * Resolves note links against real notes and tasks, and finds backlinks.
 * The lookups are case-insensitive by title; the first item with a given title wins.
 */
class LinkIndex(notes: List<Note>, tasks: List<TaskItem>) {

    /**
     * Untitled notes are dropped, so note("") always returns null.
     */
    val notesByTitle: Map<String, Note> =
        notes.filter { it.title.isNotEmpty() }
            .distinctBy { it.title.lowercase() }
            .associateBy { it.title.lowercase() }

    // Only plain tasks are linkable — projects are excluded.
    val tasksByTitle: Map<String, TaskItem> =
        tasks.filter { !it.isProject }
            .distinctBy { it.title.lowercase() }
            .associateBy { it.title.lowercase() }

    /** The note titled [title] (case-insensitive), or null. */
    fun note(title: String): Note? = notesByTitle[title.lowercase()]

    /** The task titled [title] (case-insensitive), or null. */
    fun task(title: String): TaskItem? = tasksByTitle[title.lowercase()]

    /** The tasks this note's links resolve to. */
    fun linkedTasks(note: Note): List<TaskItem> =
        NoteText.links(note.content).mapNotNull { task(it) }

    /** The OTHER notes this note links to. */
    fun linkedNotes(note: Note): List<Note> =
        NoteText.links(note.content).mapNotNull { this.note(it) }.filter { it.uid != note.uid }

    companion object {
        /** Notes (other than [note]) whose links point at this note. */
        fun backlinks(note: Note, notes: List<Note>): List<Note> {
            // An untitled note gets no backlinks instead of matching empty link titles.
            if (note.title.isEmpty()) return emptyList()
            val key = note.title.lowercase()
            return notes.filter { o ->
                o.uid != note.uid &&
                    NoteText.links(o.content).any { it.lowercase() == key }
            }
        }

        /**
         * Notes that mention this task — via a link to the note's title in the task's note
         * OR a link to the task's title inside a note's content.
         */
        fun notesLinkedTo(task: TaskItem, notes: List<Note>): List<Note> {
            val key = task.title.lowercase()
            // These are the link titles in the task's own note, lowercased so matching ignores
            // case. A link to Groceries matches a note titled groceries.
            val mentioned = NoteText.links(task.note).map { it.lowercase() }.toSet()
            return notes.filter {
                // The empty-title guard covers only the content test, where an empty key would
                // match empty link titles.
                it.title.lowercase() in mentioned ||
                    (key.isNotEmpty() && NoteText.links(it.content).any { l -> l.lowercase() == key })
            }
        }
    }

}
