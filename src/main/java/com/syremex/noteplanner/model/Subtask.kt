package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/** 체크리스트의 개별 항목. */
@Serializable
data class Subtask(
    val id: String = newId(),
    val title: String,
    val done: Boolean = false,
)
