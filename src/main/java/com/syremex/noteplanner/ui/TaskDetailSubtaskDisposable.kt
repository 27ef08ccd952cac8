/*
 * Applies a subtask's pending rename when its row's effect is disposed.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Applies the pending rename when the subtask row leaves composition.
internal class TaskDetailSubtaskDisposable(
    private val renameState: State<(String) -> Unit>,
    private val latestState: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The callback and the text are both read at dispose time, so their latest values apply.
        renameState.value.invoke(latestState.value)
    }
}
