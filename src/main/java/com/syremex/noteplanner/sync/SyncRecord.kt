/*
 * Serializable change of one typed item, carrying a timestamp, deletion flag and optional payload
 * and sequence.
 */
package com.syremex.noteplanner.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncRecord(
    val type: String,
    val id: String,
    val updatedAt: Double,
    val deleted: Boolean = false,
    val data: String? = null,
    val seq: Int? = null,
) {
    /**
     * Joins type and id, so type note with id 7 gives note:7.
     */
    val key: String get() = "$type:$id"
}
