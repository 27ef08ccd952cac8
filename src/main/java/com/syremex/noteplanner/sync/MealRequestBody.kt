/*
 * Carries an image string, its media type and a note as one serializable request body.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class MealRequestBody(val image: String, val mediaType: String, val note: String)
