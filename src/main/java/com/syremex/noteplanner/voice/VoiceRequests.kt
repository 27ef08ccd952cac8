package com.syremex.noteplanner.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
