/*
 * Holds desktop voice-input state as Compose-observable properties that only this class may set.
 * With no recognizer, start() moves phase straight to Failed, and stop, cancel and clearError
 * return it to Idle.
 */
package com.syremex.noteplanner.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 데스크톱용 음성 입력 상태. 음성 인식 엔진이 없으므로 시작하면 바로 [SpeechPhase.Failed]가 된다.
 */
class SpeechInput {
    var phase: SpeechPhase by mutableStateOf<SpeechPhase>(SpeechPhase.Idle)
        private set

    var transcript: String by mutableStateOf("")
        private set

    var level: Float by mutableFloatStateOf(0f)
        private set

    var startedAt: Long by mutableLongStateOf(0L)
        private set

    /**
     * This is always false here, because no code ever sets phase to Listening.
     */
    val isListening: Boolean
        get() = phase == SpeechPhase.Listening

    /**
     * All parameters are ignored, and no callback, including onFinished, is ever invoked.
     */
    fun start(
        continuous: Boolean = false,
        stopsEarly: ((String) -> Boolean)? = null,
        onSegment: ((String) -> Unit)? = null,
        onFinished: (String) -> Unit = {},
    ) {
        phase = SpeechPhase.Failed(UNAVAILABLE_MESSAGE)
    }

    fun stop() {
        phase = SpeechPhase.Idle
    }

    fun cancel() {
        phase = SpeechPhase.Idle
    }

    fun clearError() {
        // Only a Failed phase is cleared, while stop and cancel reset any phase.
        if (phase is SpeechPhase.Failed) {
            phase = SpeechPhase.Idle
        }
    }

    fun fail(message: String) {
        phase = SpeechPhase.Failed(message)
    }

    companion object {
        const val UNAVAILABLE_MESSAGE = "윈도우 앱에서는 음성 입력을 지원하지 않습니다"
        /**
         * Both messages hold the same text, so a permission failure reads the same as a missing
         * engine.
         */
        const val PERMISSION_MESSAGE = "윈도우 앱에서는 음성 입력을 지원하지 않습니다"
    }
}
