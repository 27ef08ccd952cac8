/*
 * Serializable batch of SyncRecord changes with a cursor and a more-pages flag.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val cursor: Int,
    val hasMore: Boolean,
    val changes: List<SyncRecord>
)
