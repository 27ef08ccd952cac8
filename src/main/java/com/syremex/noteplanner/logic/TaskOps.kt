/*
 * Toggles a task's completion in the store, then copies the new state into note checklist items
 * that link the task by title.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.model.TaskItem

object TaskOps {
    /** 완료 토글 + 연결된 체크리스트 동기화. task 가 없으면 아무것도 하지 않는다. */
    fun toggleComplete(store: AppStore, uid: String) {
        val existing = store.current.task(uid) ?: return
        val next = TaskActions.toggledComplete(existing)
        store.upsertTask(next)
        syncLinkedChecklists(store, next)
    }

    /** task 완료 상태를 [[제목]] 로 연결된 노트의 체크리스트에 반영. */
    fun syncLinkedChecklists(store: AppStore, task: TaskItem) {
        if (task.title.isEmpty()) return
        val title = task.title.lowercase()
        for (note in store.current.notes) {
            // A cheap case-insensitive text check skips notes without the link before their
            // checklists are parsed.
            if (!note.content.contains("[[${task.title}]]", ignoreCase = true)) continue
            var content = note.content
            for (item in NoteText.checklist(content)) {
                // Only items whose state differs and whose linked title matches, ignoring case,
                // are rewritten.
                if (item.done != task.isDone && NoteText.linkedTitle(item.text)?.lowercase() == title)
                    content = NoteText.settingChecklist(content, item.line, task.isDone)
            }
            // A note is saved only when some checklist line actually changed.
            if (content != note.content) store.upsertNote(note.copy(content = content))
        }
    }
}
