/*
 * Serializable wrapper for an optional AIStatus, where a missing ai field decodes as null.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class MeAiResponse(val ai: AIStatus? = null)
