/*
 * Maps stored integer codes to task states, and of() restores a state.
 */
package com.syremex.noteplanner.model

/** 작업 상태. 알 수 없는 raw 값은 OPEN으로 처리한다. */
enum class TaskStatus(val raw: Int, val label: String) {
    OPEN(0, "시작 전"),
    IN_PROGRESS(1, "진행 중"),
    DONE(2, "완료");

    companion object {
        /**
         * For example, of(1) yields IN_PROGRESS.
         */
        fun of(raw: Int): TaskStatus = entries.firstOrNull { it.raw == raw } ?: OPEN
    }
}
