/*
 * A flow collector that asks the engine to schedule a sync each time a Unit signal arrives.
 */
package com.syremex.noteplanner.sync

import kotlinx.coroutines.flow.FlowCollector

/** 자동 동기화: 신호가 올 때마다 동기화를 예약한다. */
class StartAutomaticSyncCollector(private val engine: SyncEngine) : FlowCollector<Unit> {
    /**
     * Every emission schedules with 2000 ms, and the signal's value is ignored.
     */
    override suspend fun emit(value: Unit) {
        // 2초 뒤에 동기화를 예약한다.
        engine.scheduleSync(2000L)
    }
}
