/*
 * 내보내기. Placeholder until its own work lands: it shows the title alone.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import com.syremex.noteplanner.model.Note

@Composable
fun NoteExportBar(note: Note) {
    MonoText("내보내기")
}
