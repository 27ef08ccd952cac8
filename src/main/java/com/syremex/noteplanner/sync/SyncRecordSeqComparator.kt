/*
 * Orders sync records by ascending seq, treating a missing seq as 0.
 */
package com.syremex.noteplanner.sync

/** seq 오름차순(없으면 0) 비교. */
class SyncRecordSeqComparator : Comparator<SyncRecord> {
    /**
     * A null seq ties with 0.
     */
    override fun compare(a: SyncRecord, b: SyncRecord): Int =
        compareValues(a.seq ?: 0, b.seq ?: 0)
}
