package com.syremex.noteplanner.sync

import com.syremex.noteplanner.model.AppData

/** 로컬 데이터의 스냅샷을 만든다. */
fun snapshotLocal(localData: AppData): Map<String, LocalRecord> = SyncMapper.snapshot(localData)
