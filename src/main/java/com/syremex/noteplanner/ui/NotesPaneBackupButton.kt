/*
 * Builds a backup file on the IO dispatcher when tapped, then shares it as a zip or reports the
 * error; the shared working flag swaps the label and blocks a second run meanwhile.
 */
package com.syremex.noteplanner.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.export.NoteExport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 백업 버튼 — 백업 zip 생성 + 공유로 보냄. */
internal class NotesPaneBackupButton(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val context: Context,
    private val working: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    fun Button() {
        MonoButton(
            if (working.value) "만드는 중…" else "백업",
            enabled = true,
        ) {
            // A tap during an unfinished backup does nothing.
            if (working.value) return@MonoButton
            working.value = true
            message.value = null
            scope.launch {
                // One snapshot up front keeps the success message counts matching what was
                // written.
                val data = store.current
                val file = withContext(Dispatchers.IO) {
                    runCatching { NoteExport.backup(context, data) }
                }
                // Cleared before either outcome, so a failure also frees the button.
                working.value = false
                file.onSuccess {
                    message.value =
                        "노트 ${data.notes.size}개 · 할 일 ${data.tasks.count { !it.isProject }}개를 백업했습니다"
                    NoteExport.share(context, it, "application/zip", "백업 저장")
                }
                file.onFailure {
                    message.value = "백업하지 못했습니다: ${errorText(it)}"
                }
            }
        }
    }
}
