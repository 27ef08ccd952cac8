/*
 * Routes voice memo start and stop through shared VoiceRequests signals; stop counts a request
 * only while a memo note is set.
 */
package com.syremex.noteplanner.voice

object VoiceMemo {
    fun start(noteId: String) {
        VoiceRequests.voiceMemoNoteId = noteId
    }

    fun stop() {
        if (VoiceRequests.voiceMemoNoteId != null) {
            VoiceRequests.voiceMemoStopRequest += 1
        }
    }

    fun isActive(noteId: String): Boolean = VoiceRequests.voiceMemoNoteId == noteId
}
