/*
 * Pairs a voice transcript with its quick-add result and a four-second countdown.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.logic.QuickAddResult

internal data class VoiceDraft(
    val transcript: String,
    val result: QuickAddResult,
    val secondsLeft: Int = 4,
)
