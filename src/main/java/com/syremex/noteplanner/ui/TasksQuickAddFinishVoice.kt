/*
 * Wraps the quick-add voice-finishing step as a single-argument callback. It holds the store,
 * focus requester, text and draft states, settings and context, so callers pass only the popped
 * text. Each call hands every captured dependency, plus that text, to tasksQuickAddFinishVoice,
 * which does the work.
 */
package com.syremex.noteplanner.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.model.TaskItem

private class TasksQuickAddFinishVoice(
    private val store: AppStore,
    private val focusRequester: FocusRequester,
    private val fieldState: MutableState<TextFieldValue>,
    private val draftState: MutableState<VoiceDraft?>,
    private val prefs: Prefs,
    private val filter: TaskFilter,
    private val context: Context,
    private val voiceResultState: MutableState<String?>,
    private val lastAddedState: MutableState<TaskItem?>,
) : (String) -> Unit {
    override fun invoke(popped: String) {
        // The MutableState holders themselves are passed rather than their current values, so the
        // callee can read and update the field, draft, voice result and last-added task when
        // invoked.
        tasksQuickAddFinishVoice(
            store, focusRequester, fieldState, draftState, prefs, filter,
            context, voiceResultState, lastAddedState, popped,
        )
    }
}
