/*
 * Pairs a SyncRecord with a hash string as one immutable value.
 */
package com.syremex.noteplanner.sync

data class LocalRecord(val record: SyncRecord, val hash: String)
