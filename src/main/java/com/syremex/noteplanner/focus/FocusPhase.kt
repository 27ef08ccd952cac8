/*
 * Defines the three Pomodoro phases with stored raw codes; of maps any unknown code back to FOCUS.
 */
package com.syremex.noteplanner.focus

/** 포모도로 사이클의 구간. raw 값은 설정 파일에 저장된다. */
enum class FocusPhase(val raw: Int, val label: String, val koreanLabel: String) {
    FOCUS(0, "FOCUS", "집중"),
    SHORT(1, "SHORT", "짧은 휴식"),
    LONG(2, "LONG", "긴 휴식");

    companion object {
        fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: FOCUS
    }
}
