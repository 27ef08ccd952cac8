/*
 * Record kind stored as an integer code. An unknown code decodes to WEIGHT.
 */
package com.syremex.noteplanner.model

/** 기록 종류. */
enum class DietKind(val raw: Int) {
    /** 체중 기록 */
    WEIGHT(0),
    /** 식단 기록 */
    MEAL(1);

    companion object {
        fun of(raw: Int): DietKind = entries.firstOrNull { it.raw == raw } ?: WEIGHT
    }
}
