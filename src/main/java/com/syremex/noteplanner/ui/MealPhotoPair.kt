package com.syremex.noteplanner.ui

/**
 * 원본 [original]에서 (섬네일, AI 분석용) 사진 쌍을 만든다.
 */
fun mealPhotoPair(original: ByteArray): Pair<ByteArray?, ByteArray?> =
    MealPhoto.thumbnail(original) to MealPhoto.forAI(original)
