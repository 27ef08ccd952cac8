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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.logic.QuickAddParser
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.voice.VoiceTasks

internal class TasksQuickAddFinishVoice(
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

/** 음성으로 받은 문장을 해석해, 확인 설정이면 입력칸에 올리고 아니면 바로 할 일로 저장한다. */
internal fun tasksQuickAddFinishVoice(
    store: AppStore, focusRequester: FocusRequester, fieldState: MutableState<TextFieldValue>,
    draftState: MutableState<VoiceDraft?>, prefs: Prefs, filter: TaskFilter, context: Context,
    voiceResultState: MutableState<String?>, lastAddedState: MutableState<TaskItem?>, popped: String,
) {
    val r = QuickAddParser.parse(popped, projects = store.current.projects.map { it.title })
    if (prefs.voiceConfirm.value) {
        val line = VoiceTasks.editableLine(r)
        fieldState.value = TextFieldValue(line, TextRange(line.length))
        draftState.value = VoiceDraft(popped, r)
    } else {
        val task = VoiceTasks.addSpoken(store, prefs, r, (filter as? TaskFilter.Project)?.id) ?: return
        lastAddedState.value = task
        voiceResultState.value = VoiceTasks.confirmation(task, r.remindMinutes)
        focusRequester.requestFocus()
    }
}
