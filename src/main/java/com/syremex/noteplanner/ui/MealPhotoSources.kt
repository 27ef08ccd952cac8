package com.syremex.noteplanner.ui

/**
 * How a meal photo can be captured. Picking a file is always offered;
 * a camera only when one is available.
 */
class MealPhotoSources(
    /** Opens the file/photo picker. */
    val pick: () -> Unit,
    /** null = no camera available. */
    val camera: (() -> Unit)?,
)
