/*
 * Converts a base font size to a scaled size, using the table entry when the size has one and
 * otherwise rounding a multiplied size.
 */
package com.syremex.noteplanner.ui

/**
 * Type scale. Known sizes are looked up in stepped tables; any other size
 * falls back to linear scaling.
 */
object TypeScale {
    private val bodyMap = mapOf(
        8 to 10, 9 to 11, 10 to 12, 11 to 14, 12 to 15, 13 to 17, 14 to 17,
        15 to 18, 16 to 19, 17 to 20, 18 to 22, 20 to 24, 22 to 28,
    )
    private val monoMap = mapOf(
        8 to 10, 9 to 11, 10 to 12, 11 to 14, 12 to 15, 13 to 16, 14 to 17, 15 to 18,
    )

    fun body(size: Int): Int = bodyMap[size] ?: Math.round(size * 1.25f)

    /**
     * Sizes off the table are multiplied: 16 becomes 22.4 and rounds to 22, and 30 uses 1.1 to
     * give 33.
     */
    fun mono(size: Int): Int = monoMap[size] ?: Math.round(size * if (size >= 30) 1.1f else 1.4f)
}
