/*
 * On desktop, meal photos come only from an image file picker; there is no camera source.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

/** Desktop meal photo source: picks an image file. */
@Composable
internal fun rememberMealPhotoSources(onPicked: (ByteArray) -> Unit): MealPhotoSources {
    // The file name is ignored; only the picked bytes reach onPicked.
    val open = rememberOpenFile(
        mimeTypes = listOf("image/*"),
        extensions = listOf("jpg", "jpeg", "png", "bmp", "gif"),
        onError = {},
    ) { _, bytes -> bytes?.let(onPicked) }
    return MealPhotoSources(pick = open, camera = null)
}
