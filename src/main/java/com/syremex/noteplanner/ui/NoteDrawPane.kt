/*
 * 손글씨. Placeholder until its own work lands: it shows the title alone.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import com.syremex.noteplanner.model.Note

@Composable
fun NoteDrawPane(note: Note) {
    MonoText("손글씨")
}
