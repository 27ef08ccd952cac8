/*
 * Serializable body pairing an integer since value with a list of change records.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncRequestBody(
    val since: Int,
    val changes: List<SyncRecord>,
)
