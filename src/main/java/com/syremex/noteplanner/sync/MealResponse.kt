/*
 * Pairs a meal estimate with an AI status, read as one serializable response.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class MealResponse(val meal: MealEstimate, val ai: AIStatus)
