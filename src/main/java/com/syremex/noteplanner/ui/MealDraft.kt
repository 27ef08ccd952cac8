/*
 * Holds a meal entry being edited. It is built from a saved DietLog via of, or started fresh, and
 * applying overwrites it with an AI estimate. total uses the sum of item kcal and falls back to
 * manualKcal only when there are no items. Equality is by identity.
 */
package com.syremex.noteplanner.ui

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.MealItem
import com.syremex.noteplanner.model.MealType
import com.syremex.noteplanner.sync.MealEstimate

/** 편집 중 식단. 수동 kcal 과 AI 추정 결과(영양소·범위·신뢰도)를 한 번에 담는다. */
data class MealDraft(
    val existing: DietLog? = null,
    val date: Long = Dates.now(),
    val meal: MealType = MealType.guess(Dates.now()),
    val title: String = "",
    val items: List<MealItem> = emptyList(),
    val manualKcal: Int = 0,
    val photoBytes: ByteArray? = null,
    val photoId: String = "",
    val source: String = "manual",
    val comment: String = "",
    val carbs: Int = 0,
    val protein: Int = 0,
    val fat: Int = 0,
    val range: String? = null,
    val confidence: String? = null,
) {
    val total: Int get() = if (items.isEmpty()) manualKcal else items.sumOf { it.kcal }
    val hasPhoto: Boolean get() = photoBytes != null || photoId.isNotEmpty()

    companion object {
        // manualKcal comes from log.kcal only when the log has no items. Only the stored photo id
        // is kept, not the bytes.
        fun of(log: DietLog) = MealDraft(log, log.date, log.meal, log.title, log.items,
            if (log.items.isEmpty()) log.kcal else 0, null, log.photo,
            log.source, log.comment, log.carbsG, log.proteinG, log.fatG)
    }

    /**
     * Example: items A, B, C, D give the title "A, B, C". A confidence value outside
     * low/medium/high becomes null.
     */
    fun applying(e: MealEstimate) = copy(
        items = e.items,
        title = e.items.take(3).joinToString(", ") { it.name },
        manualKcal = if (e.items.isEmpty()) e.totalKcal else manualKcal,
        source = "ai",
        comment = e.comment,
        carbs = e.carbsG, protein = e.proteinG, fat = e.fatG,
        range = "${e.lowKcal}–${e.highKcal}kcal",
        confidence = mapOf("low" to "낮음", "medium" to "보통", "high" to "높음")[e.confidence],
    )

    // 동일성 비교: 같은 인스턴스일 때만 같다
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
