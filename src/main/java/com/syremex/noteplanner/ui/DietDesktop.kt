/*
 * On desktop, meal photos come only from an image file picker; there is no camera source.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable

/** Desktop meal photo source: picks an image file. */
@Composable
internal actual fun rememberMealPhotoSources(onPicked: (ByteArray) -> Unit): MealPhotoSources {
    // The file name is ignored; only the picked bytes reach onPicked.
    val open = rememberOpenFile(
        mimeTypes = listOf("image/*"),
        extensions = listOf("jpg", "jpeg", "png", "bmp", "gif"),
    ) { _, bytes -> onPicked(bytes) }
    return MealPhotoSources(pickGallery = open, takePhoto = null)
}
