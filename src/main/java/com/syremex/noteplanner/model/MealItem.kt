package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/**
 * 식사 한 번의 구성 항목.
 */
@Serializable
data class MealItem(
    /** 음식 이름 */
    val name: String = "",
    /** 양 (예: "1공기", "200g") */
    val amount: String = "",
    /** 칼로리 (kcal, 알 수 없으면 0) */
    val kcal: Int = 0,
)
