/*
 * The 검색 screen. Placeholder until its own work lands: it shows the title alone.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SearchOverlay(nav: NotesNav) {
    Box(Modifier.fillMaxSize().background(mono().bg).padding(24.dp)) {
        MonoText("검색", size = 18)
    }
}
