/*
 * Saves unsaved title and note edits to the store when the task detail view leaves composition.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.syremex.noteplanner.data.AppStore

// Commits the latest title and note when the detail view leaves composition.
private class TaskDetailDisposable(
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
