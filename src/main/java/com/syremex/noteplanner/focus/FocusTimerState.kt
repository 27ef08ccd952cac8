/*
 * Holds an immutable snapshot of a focus timer, from which fill progress, the session index within
 * a four-session cycle and the active focus start time are derived on each read.
 */
package com.syremex.noteplanner.focus

import kotlin.ranges.coerceIn

data class FocusTimerState(
    val phase: FocusPhase = FocusPhase.FOCUS,
    val isActive: Boolean = false,
    val isRunning: Boolean = false,
    val remainingMs: Long = 1_500_000L,
    val totalMs: Long = 1_500_000L,
    val completedInCycle: Int = 0,
    val taskId: String? = null,
    /** Wall-clock moment the focus phase began. */
    val focusStart: Long? = null,
) {
    /**
     * Fraction of the phase elapsed, clamped to 0..1: 375000 of 1500000 ms remaining gives 0.75,
     * and a zero total yields 0 instead of dividing by zero.
     */
    val progress: Float
        get() = if (totalMs > 0) (1f - remainingMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f

    /** Which focus session of the cycle this is, 1..4 (caps at 4). */
    val sessionNumber: Int
        get() = minOf(completedInCycle + 1, FocusTimer.SESSIONS_PER_CYCLE)

    /** The focus start time while a focus phase is active, otherwise null. */
    val runningSince: Long?
        get() = if (phase == FocusPhase.FOCUS && isActive) focusStart else null
}
