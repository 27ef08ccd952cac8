/*
 * Emits meal-entry buttons into a flow row, always in this order: camera, pick, manual entry.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/**
 * 식단 대시보드 버튼 행: 사진 찍기(카메라가 있을 때만), 사진 고르기, 직접 입력.
 */
@Composable
fun FlowRowScope.DietDashboardButtons(
    photos: MealPhotoSources,
    onNewMeal: () -> Unit,
) {
    // A null camera omits that button, leaving only the two compact non-primary ones.
    photos.camera?.let { camera ->
        MonoButton("사진 찍기", onClick = camera, primary = true, compact = true)
    }
    MonoButton("사진 고르기", onClick = photos.pick, compact = true)
    MonoButton("직접 입력", onClick = onNewMeal, compact = true)
}
