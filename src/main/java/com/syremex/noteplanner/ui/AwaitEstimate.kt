package com.syremex.noteplanner.ui

import com.syremex.noteplanner.sync.MealEstimate
import kotlinx.coroutines.Deferred

/** Deferred 추정 결과를 기다린다. */
internal suspend fun awaitEstimate(request: Deferred<MealEstimate>): MealEstimate =
    request.await()
