/*
 * Builds Compose text styles. The size passed in goes through TypeScale before it becomes sp, so
 * callers give a base size rather than the final one.
 */
package com.syremex.noteplanner.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text style helper. Sizes are passed through [TypeScale]: [body] for regular text,
 * [mono] for monospace text.
 */
object MonoFont {
    fun body(size: Int = 13, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = TypeScale.body(size).sp, fontWeight = weight)

    /**
     * Unlike body, this defaults to size 11 and sets the monospace family.
     */
    fun mono(size: Int = 11, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = TypeScale.mono(size).sp, fontWeight = weight, fontFamily = FontFamily.Monospace)
}
