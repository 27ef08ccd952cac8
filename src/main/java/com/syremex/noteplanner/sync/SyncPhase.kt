/*
 * The sync states: idle, syncing, or failed with a message.
 */
package com.syremex.noteplanner.sync

sealed interface SyncPhase {
    data object Idle : SyncPhase
    data object Syncing : SyncPhase
    data class Failed(val message: String) : SyncPhase
}
