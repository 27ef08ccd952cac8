/*
 * Pairs each priority level with a stored integer code and a Korean display label; of() turns a
 * stored code back into its level.
 */
package com.syremex.noteplanner.model

/**
 * 작업 중요도: NONE(0, 미설정), LOW(1, "P3"), MEDIUM(2, "P2"), HIGH(3, "P1").
 * 알 수 없는 raw 값은 NONE으로 처리한다.
 */
enum class TaskPriority(val raw: Int, val label: String) {
    NONE(0, "없음"),
    LOW(1, "낮음"),
    MEDIUM(2, "보통"),
    HIGH(3, "높음");

    /** 배지 표시 문자열(없음은 null) — P1·P2·P3. */
    val badge: String?
        get() = when (this) {
            NONE -> null
            LOW -> "P3"
            MEDIUM -> "P2"
            HIGH -> "P1"
        }

    companion object {
        /**
         * Scans entries in declaration order for a matching raw, so of(3) yields HIGH.
         */
        fun of(raw: Int): TaskPriority = entries.firstOrNull { it.raw == raw } ?: NONE
    }
}
