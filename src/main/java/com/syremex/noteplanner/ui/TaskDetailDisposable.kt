/*
 * Saves unsaved title and note edits to the store when the task detail view leaves composition.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.model.Dates

// Commits the latest title and note when the detail view leaves composition.
internal class TaskDetailDisposable(
    private val store: AppStore,
    private val uid: String,
    private val latestTitleState: State<String>,
    private val latestNoteState: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State values are read at dispose time, not at construction, so the newest typed text
        // is saved instead of an old snapshot.
        taskDetailCommit(store, uid, latestTitleState.value, latestNoteState.value)
    }
}

/** 제목이나 메모가 바뀌었을 때만 저장한다. */
internal fun taskDetailCommit(store: AppStore, uid: String, title: String, note: String) {
    store.editTask(uid) {
        if (it.title == title && it.note == note) it else it.copy(title = title, note = note, updatedAt = Dates.now())
    }
}
