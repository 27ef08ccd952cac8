package com.syremex.noteplanner.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// 데스크톱 음성 입력 스텁. 입력기는 시작하면 곧바로 실패 상태가 된다.

@Composable
fun rememberSpeechInput(): SpeechInput = remember { SpeechInput() }

/** 권한 요청 없이 곧바로 [onReady]를 부르는 시작 함수를 돌려준다. */
@Composable
fun rememberSpeechStarter(
    speech: SpeechInput,
    onReady: () -> Unit,
): () -> Unit = remember(speech) { { onReady() } }
