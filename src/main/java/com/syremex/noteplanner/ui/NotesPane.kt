/*
 * The settings' NOTES section: the note font (face, size, line spacing) with a preview, PDF and
 * Notion import (the Notion plan's summary waits for a confirm), and the backup zip. One working
 * text and one message serve every job; the buttons stay off while a job runs.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.NotionImport
import kotlinx.coroutines.launch

@Composable
fun NotesPane() {
    val ctx = LocalContext.current
    val store = LocalStore.current
    val prefs = LocalPrefs.current
    val ui = LocalUi.current
    val scope = rememberCoroutineScope()
    val t = mono()
    // One status line and one message are shared by every job. The import tasks receive these
    // states and update them themselves.
    val working = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // A parsed Notion import that is waiting for confirmation. While it is set, its summary and
    // the two buttons below are shown.
    val plan = remember { mutableStateOf<NotionImport.Plan?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    val font by prefs.noteFont.state.collectAsState()

    // The bytes must look like a zip before any work starts. Starting clears the old message and
    // shows a reading status; anything else only sets a message.
    val pickNotion = rememberOpenFile(listOf("application/zip"), listOf("zip"), { message.value = errorText(it) }) { _, b ->
        if (b != null && NotionImport.isZip(b)) {
            message.value = null
            working.value = "노션 파일 읽는 중…"
            scope.launch { NotionImportTask(b, store, working, message, plan)() }
        } else message.value = "zip 파일이 아닙니다. 노션에서 내보낸 zip을 고르세요"
    }
    // If no bytes come back, nothing changes. Otherwise the PDF import runs in this screen's scope
    // with the file name and the shared states.
    val pickPdf = rememberOpenFile(listOf("application/pdf"), listOf("pdf"), { message.value = errorText(it) }) { name, b ->
        if (b != null) {
            message.value = null
            working.value = "PDF 읽는 중…"
            scope.launch { importPdfNotes(ctx, b, scope, working, name, store, ui, message) }
        }
    }

    SettingsGroup("글꼴") {
        SettingRow("글꼴", "노트 편집기와 PDF 내보내기에 쓰입니다") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its raw value equals the stored preference. Tapping it
                // stores that raw value.
                NoteFont.entries.forEach { f -> MonoChip(f.label, font == f.raw) { prefs.noteFont.value = f.raw } }
            }
        }
        // These rows only label the size and spacing controls below them; their descriptions and
        // content are empty.
        SettingRow("글씨 크기", "", {})
        NoteFontSizeSection(prefs, prefs.noteFontSize.state.collectAsState()).Section()
        SettingRow("줄 간격", "", {})
        NoteFontSpacingSection(prefs, prefs.noteLineSpacing.state.collectAsState()).Section()
        // The preview uses noteTypography, so it follows the chosen font, size and spacing.
        BasicText(
            "미리보기: 오늘 할 일을 정리한다.\n다람쥐 헌 쳇바퀴에 타고파. The quick brown fox 0123",
            style = noteTypography().body.copy(color = t.text),
        )
    }
    SettingsGroup("가져오기 · 백업") {
        SettingRow("PDF 가져오기", "앞 60쪽까지 노트 페이지로 만듭니다. 10쪽이 넘으면 10쪽씩 노트를 나눕니다", {})
        PdfButtonContent(pickPdf, working, plan)()
        SettingRow("노션 가져오기", "노션에서 내보낸 zip(Markdown & CSV): 페이지는 노트로, 데이터베이스는 프로젝트와 할 일로 가져옵니다. 이미 있는 것은 건너뜁니다", {})
        NotionButtonContent(pickNotion, working, plan)()
        plan.value?.let { p ->
            MonoText(p.summary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MonoButton("가져오기", primary = true) {
                    // Confirming applies the plan to the app data in one store update, then clears
                    // the plan and reports its summary. 취소 only drops the plan, so nothing is
                    // written.
                    store.update { NotionImport.apply(p, it) }
                    plan.value = null
                    message.value = "노션에서 가져왔습니다: ${p.summary}"
                }
                MonoButton("취소") { plan.value = null }
            }
        }
        SettingRow("백업", "데일리 노트, 노트, 손글씨 이미지와 할 일 목록을 zip 하나로 저장합니다") {
            // Backup keeps its own busy flag but reports through the shared message.
            NotesPaneBackupButton(scope, store, ctx, backupBusy, message).Button()
        }
        // The status of a running job is shown above the last message.
        working.value?.let { MonoText(it, color = t.muted) }
        message.value?.let { MonoText(it) }
    }
}
