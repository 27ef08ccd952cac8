package com.syremex.noteplanner.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syremex.noteplanner.logic.TaskFilter
import com.syremex.noteplanner.ui.LocalUi
import com.syremex.noteplanner.ui.MainTab

/**
 * 음성 관련 요청을 UI(상태 소유자)에 넘기는 관찰 가능한 신호들이다.
 */
internal object VoiceRequests {
    /** 할 일 음성 입력을 시작해야 한다. */
    var voiceTaskPending by mutableStateOf(false)

    /** 음성 메모가 진행 중인 노트의 id. 없으면 null이다. */
    var voiceMemoNoteId by mutableStateOf<String?>(null)

    /** 음성 메모 종료 요청. 값이 증가할 때마다 요청 1건이다. */
    internal var voiceMemoStopRequest by mutableStateOf(0)

    // 오늘의 할 일을 열어 달라는 요청.
    internal var openTasksToday by mutableStateOf(false)

    // 이 id의 노트를 열어 달라는 요청.
    internal var openNoteId by mutableStateOf<String?>(null)
}

/*
 * Copies voice navigation requests from VoiceRequests into the shared LocalUi state. Each
 * LaunchedEffect is keyed on one request field and does its work only when that field is set.
 */
/**
 * 음성 단축 명령이 [VoiceRequests]에 올려 둔 네비게이션 요청을 화면 상태([MainTab], 설정·검색 닫기,
 * 노트 열기)에 반영한다. 플래그가 올라올 때마다 한 번만 반영하고 곧바로 해제한다.
 */
@Composable
fun VoiceShortcutNavigator() {
    val ui = LocalUi.current

    val openTasksToday = VoiceRequests.openTasksToday
    // Settings, search and any open task are cleared first, so the Today-filtered Tasks tab is not
    // left behind another screen.
    LaunchedEffect(openTasksToday) {
        if (openTasksToday) {
            ui.showSettings = false
            ui.showSearch = false
            ui.openTaskId = null
            ui.taskFilter = TaskFilter.Today
            ui.tab = MainTab.TASKS
            // Resetting the flag lets a later request set it again as a fresh key value. An effect
            // run with false does nothing because of the guard.
            VoiceRequests.openTasksToday = false
        }
    }

    val openNoteId = VoiceRequests.openNoteId
    LaunchedEffect(openNoteId) {
        if (openNoteId != null) {
            ui.showSettings = false
            ui.showSearch = false
            ui.openNote(openNoteId)
            VoiceRequests.openNoteId = null
        }
    }
}
