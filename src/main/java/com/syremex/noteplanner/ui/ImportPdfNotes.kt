/*
 * Builds new notes from PDF bytes: pages are read on the IO dispatcher, split into groups of ten,
 * appended to the store in one update, and the first note is then opened.
 */
package com.syremex.noteplanner.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF 페이지를 읽어 새 노트로 만든다. 10쪽을 넘으면 순서대로 10쪽씩 나눠
 * 여러 노트로 만들고, 제목엔 "(1/3)" 같은 순번이 붙는다. 제목은 파일명에서
 * 확장자를 뺀 것이고, 비어 있으면 "PDF"를 쓴다.
 */
internal suspend fun importPdfNotes(
    context: Context, bytes: ByteArray, scope: CoroutineScope,
    working: MutableState<String?>, name: String, store: AppStore, ui: UiState,
    message: MutableState<String?>,
) {
    val parsed = withContext(Dispatchers.IO) { readPdfPages(context, bytes, scope, working) }
    // Cleared after both success and failure, before either branch runs.
    working.value = null
    parsed.onSuccess { (total, pages) ->
        if (pages.isEmpty()) {
            message.value = "PDF에 페이지가 없습니다"
            // onSuccess is inline, so this return leaves importPdfNotes itself.
            return
        }
        // "a.b.pdf" gives "a.b", a name without a dot stays whole, and ".pdf" becomes "PDF".
        val base = name.substringBeforeLast('.').ifBlank { "PDF" }
        // For example, 23 pages give chunks of 10, 10 and 3.
        val chunks = pages.chunked(NotePages.MAX_PER_NOTE)
        val stamp = Dates.now()
        val notes = chunks.mapIndexed { i, chunk ->
            val title = if (chunks.size > 1) "$base (${i + 1}/${chunks.size})" else base
            // Adding i to updatedAt gives the notes of one import distinct, ascending
            // modification times.
            Note(title = title, date = stamp, pages = NotePages.encode(chunk),
                createdAt = stamp, updatedAt = stamp + i)
        }
        store.update { it.copy(notes = it.notes + notes) }
        message.value =
            "노트 ${notes.size}개를 만들었습니다 (${pages.size}쪽)" +
                if (total > pages.size) " — 앞 ${pages.size}쪽까지만 가져왔습니다" else ""
        // Never empty here, because at least one page produced a chunk.
        ui.openNote(notes.first().uid)
        ui.showSettings = false
    }.onFailure {
        message.value = "PDF를 가져오지 못했습니다: ${errorText(it)}"
    }
}
