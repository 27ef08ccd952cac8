/*
 * Serializable sync state whose defaults mean a fresh start: cursor zero, empty hashes, null
 * elsewhere.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncState(
    val userID: Int? = null,
    val server: String? = null,
    val cursor: Int = 0,
    val hashes: Map<String, String> = emptyMap(),
    val lastSyncDate: Long? = null
)
