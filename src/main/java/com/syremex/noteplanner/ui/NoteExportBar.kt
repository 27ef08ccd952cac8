/*
 * The open note's export controls, one button per ExportKind: PDF with text, pages and ink, ink
 * alone as PDF, or Markdown. The file is built off the UI thread, then a save dialog copies it
 * where the user picks; a failure shows beside the buttons.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.export.NoteExport
import com.syremex.noteplanner.model.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NoteExportBar(note: Note) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember(note.uid) { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        ExportKind.entries.forEach { kind ->
            val label = when (kind) {
                ExportKind.PDF -> "PDF"
                ExportKind.INK_PDF -> "손글씨 PDF"
                ExportKind.MARKDOWN -> "Markdown"
            }
            MonoButton(label, compact = true, enabled = !busy) {
                busy = true
                error = null
                scope.launch {
                    runCatching {
                        val file = withContext(Dispatchers.IO) {
                            if (kind == ExportKind.MARKDOWN) NoteExport.markdown(ctx, note)
                            else NoteExport.pdf(ctx, note, includeText = kind == ExportKind.PDF)
                        }
                        val mime = if (kind == ExportKind.MARKDOWN) "text/markdown" else "application/pdf"
                        NoteExport.share(ctx, file, mime, "$label 저장")
                    }.onFailure { error = "내보내지 못했습니다: ${errorText(it)}" }
                    busy = false
                }
            }
        }
        error?.let { MonoText(it, size = 11, color = mono().danger) }
    }
}
