/*
 * States of voice input: idle, listening, finishing, or failed with a message to show.
 */
package com.syremex.noteplanner.voice

sealed interface SpeechPhase {
    data object Idle : SpeechPhase
    data object Listening : SpeechPhase
    data object Finishing : SpeechPhase
    data class Failed(val message: String) : SpeechPhase
}
