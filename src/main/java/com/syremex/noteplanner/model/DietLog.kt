/*
 * Holds one diet log entry (weight, intake kcal, meal items and macros), stored as raw integers
 * and exposed through computed typed views.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/**
 * 식단 기록.
 *
 * 모든 필드에 기본값이 있어, JSON 에 필드가 없어도 기본값이 적용돼 그대로 열린다.
 */
@Serializable
data class DietLog(
    val uid: String = newId(),
    val kindRaw: Int = 0,
    val date: Long = Dates.now(),
    // 체중
    val weight: Double = 0.0,
    // 섭취 kcal
    val kcal: Int = 0,
    // 식사
    val title: String = "",
    val items: List<MealItem> = emptyList(),
    val mealRaw: Int = 0,
    // 탄·단·지
    val carbsG: Int = 0,
    val proteinG: Int = 0,
    val fatG: Int = 0,
    val source: String = "",
    val comment: String = "",
    val photo: String = "",
    val createdAt: Long = Dates.now(),
    val updatedAt: Long = Dates.now(),
) {
    /**
     * A getter with no backing field, so kotlinx.serialization writes only kindRaw and this value
     * is recomputed on each access.
     */
    val kind: DietKind get() = DietKind.of(kindRaw)
    /**
     * Recomputed from mealRaw by MealType.of on each access, the same way as kind.
     */
    val meal: MealType get() = MealType.of(mealRaw)
}
