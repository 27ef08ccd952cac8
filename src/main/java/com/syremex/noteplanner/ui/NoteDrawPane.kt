/*
 * 손글씨: the DRAW mode of an open note. Loads the note's strokes into a NoteDrawState, writes
 * every edit back into note.strokes, and shows the toolbar over the canvas.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.InkEdit
import com.syremex.noteplanner.ink.InkFormat
import com.syremex.noteplanner.ink.NotePage
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note

@Composable
fun NoteDrawPane(note: Note) {
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val ds = remember(note.uid) { NoteDrawState(InkFormat.parse(note.strokes) ?: InkDrawing(), prefs.lastInk) }
    LaunchedEffect(ds, ds.edits) {
        // 열기만 해서는 저장하지 않는다(수정 시각이 바뀌지 않게).
        if (ds.edits > 0) store.editNote(note.uid) { withInk(it, ds.drawing) }
    }
    Column(Modifier.fillMaxSize()) {
        NoteDrawToolbar(ds, prefs)
        NoteDrawCanvas(ds, note.pages, Modifier.weight(1f).fillMaxWidth())
    }
}

/** [note] with [drawing] saved in its strokes, null when the drawing is empty. */
internal fun withInk(note: Note, drawing: InkDrawing): Note =
    note.copy(strokes = drawing.takeIf { !it.isEmpty }?.let(InkFormat::encode), updatedAt = Dates.now())

/** Room left below the pages and ink for more writing, dp. */
internal const val DRAW_MARGIN = 400f

/** Canvas height in dp: the pages and the ink, plus [DRAW_MARGIN]. */
internal fun noteDrawHeight(pages: List<NotePage>, drawing: InkDrawing): Float =
    maxOf(NotePages.bottom(pages), InkEdit.bottom(drawing)) + DRAW_MARGIN
