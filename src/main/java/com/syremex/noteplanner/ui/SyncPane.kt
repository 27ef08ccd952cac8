/*
 * 동기화. Placeholder until its own work lands: it shows the title alone.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

@Composable
fun SyncPane() {
    MonoText("동기화")
}
