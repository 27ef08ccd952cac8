/*
 * Writes the sync engine's store to storage right away through saveNow.
 */
package com.syremex.noteplanner.sync

/** 동기화 저장소를 즉시 저장한다. */
fun saveSyncStore(engine: SyncEngine) {
    engine.store.saveNow()
}
