package com.syremex.noteplanner.sync

import com.syremex.noteplanner.model.MealItem
import kotlinx.serialization.Serializable

/**
 * Structured meal estimate. lowKcal / highKcal are the envelope around totalKcal.
 */
@Serializable
data class MealEstimate(
    val isFood: Boolean = true,
    val items: List<MealItem> = emptyList(),
    val totalKcal: Int = 0,
    val lowKcal: Int = 0,
    val highKcal: Int = 0,
    val carbsG: Int = 0,
    val proteinG: Int = 0,
    val fatG: Int = 0,
    val confidence: String = "",
    val comment: String = ""
)
