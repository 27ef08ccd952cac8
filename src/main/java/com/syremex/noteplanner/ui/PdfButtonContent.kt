/*
 * Shows a wide button that opens the PDF picker and stays disabled while any job is running.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syremex.noteplanner.logic.NotionImport

internal class PdfButtonContent(
    private val pickPdf: () -> Unit,
    private val working: MutableState<String?>,
    private val plan: MutableState<NotionImport.Plan?>,
) {
    @Composable
    operator fun invoke() {
                MonoButton(
                    label = "PDF 고르기",
                    onClick = { plan.value = null; pickPdf() },
                    wide = true,
                    enabled = working.value == null,
                )
    }
}
