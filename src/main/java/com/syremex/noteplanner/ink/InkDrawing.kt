/*
 * Holds serializable ink strokes whose points are stored flat as x, y, width triples, and computes
 * the drawing's left, top, right, bottom box on demand.
 */
package com.syremex.noteplanner.ink

import kotlinx.serialization.Serializable

/** A handwritten drawing made of strokes. */
@Serializable
data class InkDrawing(
    val v: Int = 1,
    val strokes: List<InkStroke> = emptyList(),
) {
    val isEmpty get() = strokes.isEmpty()

    /** Bounds over all points, widened by half each point's width; null when there are no points. */
    fun bounds(): FloatArray? {
        // The box starts inverted, so the first point sets all four edges.
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (s in strokes) for (i in 0 until s.count) {
            val x = s.points[i * 3]; val y = s.points[i * 3 + 1]; val half = s.points[i * 3 + 2] / 2f
            l = minOf(l, x - half); t = minOf(t, y - half); r = maxOf(r, x + half); b = maxOf(b, y + half)
        }
        // An unchanged left edge means no point was read, including strokes that exist but hold
        // zero points.
        return if (l == Float.MAX_VALUE) null else floatArrayOf(l, t, r, b)
    }
}
