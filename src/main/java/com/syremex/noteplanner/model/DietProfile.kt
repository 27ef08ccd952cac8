/*
 * Holds a diet plan's body measurements, weight goal, date range and weekly workout schedule as
 * one serializable value.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key with it; workoutStart defaults
 * to 19 * 60 = 1140 minutes, i.e. 19:00.
 */
@Serializable
data class DietProfile(
    val uid: String = newId(),
    val sexRaw: Int = 0,
    val birthYear: Int = 1990,
    val heightCm: Double = 170.0,
    val startWeight: Double = 70.0,
    val goalWeight: Double = 65.0,
    val startDate: Long = Dates.now(),
    val endDate: Long = Dates.now(),
    val activityRaw: Int = 1,
    val workoutDays: List<Int> = listOf(2, 4, 6, 7),
    val workoutStart: Int = 19 * 60,     // minutes from midnight
    val workoutRaw: Int = 0,
    val intensityRaw: Int = 1,
    val dayWorkouts: Map<Int, Int> = emptyMap(),
    val makesTasks: Boolean = true,
    val createdAt: Long = Dates.now(),
    val updatedAt: Long = Dates.now(),
)
