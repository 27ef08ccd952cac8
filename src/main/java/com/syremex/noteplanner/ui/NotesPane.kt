/*
 * 노트 설정. Placeholder until its own work lands: it shows the title alone.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

@Composable
fun NotesPane() {
    MonoText("노트 설정")
}
