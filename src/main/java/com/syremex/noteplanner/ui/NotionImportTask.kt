/*
 * Plans a Notion import from zip bytes off the main thread, then publishes either the plan or a
 * message.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.MutableState
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.logic.NotionImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotionImportTask(
    private val bytes: ByteArray,
    private val store: AppStore,
    private val working: MutableState<String?>,
    private val message: MutableState<String?>,
    private val plan: MutableState<NotionImport.Plan?>,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.Default) {
            // runCatching keeps a parse failure in the Result, so it reaches onFailure below
            // instead of throwing.
            runCatching { NotionImport.plan(bytes, store.current) }
        }
        // The working text is cleared on both paths so the buttons enable again.
        working.value = null
        result.onSuccess { p ->
            if (p.isEmpty) {
                message.value = "가져올 페이지가 없습니다" +
                    if (p.skipped > 0) " (이미 있는 ${p.skipped}개)" else ""
            } else {
                plan.value = p
            }
        }
        result.onFailure { e ->
            message.value = "노션 파일을 읽지 못했습니다: ${e.errorText()}"
        }
    }
}
