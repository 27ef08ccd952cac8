/*
 * Counts a PDF's pages, renders them into note pages and shows progress in the working text.
 */
package com.syremex.noteplanner.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syremex.noteplanner.ink.NotePage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PdfPagesRender(
    private val context: Context,
    private val bytes: ByteArray,
    private val scope: CoroutineScope,
    private val working: MutableState<String?>,
) {
    /**
     * runCatching wraps both the count and the render, so either failure returns a failed Result
     * rather than throwing.
     */
    suspend operator fun invoke(): Result<Pair<Int, List<NotePage>>> = runCatching {
        val total = pdfPageCount(context, bytes)
        // Progress is posted back through the caller's scope.
        val pages = renderPdfPages(context, bytes, 60) { done, all ->
            scope.launch { working.value = "PDF 페이지 만드는 중… $done/$all" }
        }
        total to pages
    }
}

/** PDF 를 읽어 (전체 쪽수, 만든 페이지)를 돌려준다. */
internal suspend fun readPdfPages(
    context: Context, bytes: ByteArray, scope: CoroutineScope, working: MutableState<String?>,
): Result<Pair<Int, List<NotePage>>> = PdfPagesRender(context, bytes, scope, working)()
