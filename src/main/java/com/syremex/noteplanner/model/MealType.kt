/*
 * Meal category with a stored integer code and a Korean label. of decodes a code, falling back to
 * SNACK, and guess picks a type from the local hour.
 */
package com.syremex.noteplanner.model

/** 식사 종류. `guess`는 로컬 [Dates.zone] 기준 시각 규칙. */
enum class MealType(val raw: Int, val label: String) {
    /** 아침 */
    BREAKFAST(0, "아침"),
    /** 점심 */
    LUNCH(1, "점심"),
    /** 저녁 */
    DINNER(2, "저녁"),
    /** 간식 */
    SNACK(3, "간식");

    companion object {
        fun of(raw: Int): MealType = entries.firstOrNull { it.raw == raw } ?: SNACK

        /** 시각 기반 추정. [ms]의 [Dates.zone] 기준 시(0~23)로 정한 [MealType]. */
        fun guess(ms: Long): MealType {
            val h = Dates.hour(ms)
            // Hours 15–16 and 22–3 fall through to SNACK. For example, 16:30 gives SNACK and 18:00
            // gives DINNER.
            return when (h) {
                in 4..9 -> BREAKFAST
                in 10..14 -> LUNCH
                in 17..21 -> DINNER
                else -> SNACK
            }
        }
    }
}
