package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/** 학습 시간 슬롯 — 요일 + 시작 분 + 분량(분). */
@Serializable
data class StudySlot(
    val days: List<Int> = emptyList(),
    val start: Int = 480,              // 0시부터 분
    val minutes: Int = 30,             // 학습 분량(분)
    val from: String? = null,
)
