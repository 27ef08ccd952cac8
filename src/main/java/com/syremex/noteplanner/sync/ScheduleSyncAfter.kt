/*
 * Waits the given delay, then starts a sync inside the engine's own coroutine scope.
 */
package com.syremex.noteplanner.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 자동 동기화 예약 — [afterMs] 뒤에 엔진 스코프에서 동기화를 시작한다. */
suspend fun scheduleSyncAfter(afterMs: Long, engine: SyncEngine) {
    // A zero or negative delay starts the sync without waiting.
    if (afterMs > 0) delay(afterMs)
    // The sync runs as a child of engine.scope, not of the caller.
    engine.scope.launch { engine.syncNow() }
}
