package com.syremex.noteplanner.sync

import com.syremex.noteplanner.model.AppData

/** 적용한 데이터의 스냅샷을 만든다. */
fun snapshotApplied(appliedData: AppData): Map<String, LocalRecord> = SyncMapper.snapshot(appliedData)
