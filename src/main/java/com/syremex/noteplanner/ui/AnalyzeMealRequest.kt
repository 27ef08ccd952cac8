package com.syremex.noteplanner.ui

import com.syremex.noteplanner.sync.MealEstimate
import com.syremex.noteplanner.sync.SyncEngine

/** 사진 분석 요청: [jpeg]를 [SyncEngine.analyzeMeal]로 분석한다. */
internal suspend fun analyzeMealRequest(sync: SyncEngine, jpeg: ByteArray): MealEstimate =
    sync.analyzeMeal(jpeg)
