/*
 * Holds the stroke geometry behind pen sizing and both erasers. The width helpers pick a base
 * width and a pressure-scaled width per ink. hits uses segmentDistance to test whether an eraser
 * circle touches a stroke's capsule sweep. erasePart checks hits first, then resamples the
 * centreline and splits it into surviving strokes. Points are flat x, y, width triples, so sample
 * i starts at index i * 3.
 */
package com.syremex.noteplanner.ink

import kotlin.math.hypot
import kotlin.math.max
import kotlin.ranges.ClosedFloatingPointRange

/** Pure hit/split maths for the erasers (object = whole stroke, part = carve the
 *  portion under the tip). A stroke is its centreline + per-sample width; judged as a
 *  capsule sweep. */
object InkEdit {
    /**
     * Reads index 3 of the drawing's bounds, and falls back to 0 when bounds() gives null.
     */
    fun bottom(drawing: InkDrawing): Float = drawing.bounds()?.get(3) ?: 0f

    /** Eraser size range + click presets (shared by the object and part erasers). */
    val eraserRange = 6f..60f
    val eraserPresets = floatArrayOf(10f, 20f, 40f)

    /** Base pen width per ink at size s/m/l. */
    fun baseWidth(ink: String, size: Int): Float = when (ink) {
        "pencil" -> floatArrayOf(0.8f, 2.0f, 4.0f)[size.coerceIn(0, 2)]
        "marker" -> floatArrayOf(10f, 16f, 24f)[size.coerceIn(0, 2)]
        else -> floatArrayOf(0.5f, 1.5f, 3.0f)[size.coerceIn(0, 2)]
    }

    /** Pen-width range per ink (the pen-width slider band). */
    fun widthRange(ink: String): ClosedFloatingPointRange<Float> = when (ink) {
        "pencil" -> 0.5f..8f
        "marker" -> 6f..40f
        else -> 0.3f..12f
    }

    /** Map the stylus pressure (0..1) to a width around the chosen base. Marker
     *  stays flat at the base width; pen/pencil taper (0.35×..1.65×) so
     *  light = hairline, firm = bold. */
    fun pressureWidth(ink: String, base: Float, pressure: Float): Float {
        if (ink == "marker") return base
        val p = pressure.coerceIn(0f, 1f)
        // The factor runs from 0.35 at p = 0 to 1.65 at p = 1, so p = 0.5 gives exactly the base
        // (base 2 stays 2). Since p is already clamped, the outer clamp to 0.3..1.65 never changes
        // the result.
        return base * (0.35f + 1.3f * p).coerceIn(0.3f, 1.65f)
    }

    /**
     * A single sample is treated as a disc of half its width. Otherwise each segment is a capsule
     * whose radius is half the wider endpoint width, and the tip hits when its centre is within r
     * plus that half-width. Empty strokes never hit.
     */
    fun hits(stroke: InkStroke, x: Float, y: Float, r: Float): Boolean {
        val p = stroke.points
        val n = stroke.count
        if (n == 0) return false
        if (n == 1) return hypot(p[0] - x, p[1] - y) <= r + p[2] / 2f
        for (i in 0 until n - 1) {
            val ax = p[i * 3]; val ay = p[i * 3 + 1]
            val bx = p[i * 3 + 3]; val by = p[i * 3 + 4]
            val w = max(p[i * 3 + 2], p[i * 3 + 5]) / 2f
            if (segmentDistance(x, y, ax, ay, bx, by) <= r + w) return true
        }
        return false
    }

    fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val l2 = dx * dx + dy * dy
        // t is the projection of the point onto the segment, clamped to 0..1 so the nearest point
        // stays between a and b. A near-zero-length segment uses a directly instead of dividing by
        // almost nothing.
        val t = if (l2 < 1e-6f) 0f else (((px - ax) * dx + (py - ay) * dy) / l2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /** Part-eraser: carve the tip's circle out of the stroke's centreline. Returns
     *  the surviving runs (each a new stroke), or null if the tip never touched it
     *  (no change). Width is kept at each surviving sample; tiny fragments (< 6
     *  floats) are dropped. */
    fun erasePart(stroke: InkStroke, x: Float, y: Float, r: Float): List<InkStroke>? {
        if (!hits(stroke, x, y, r)) return null
        val p = stroke.points
        val n = stroke.count
        // Densify the polyline so a fast drag (sparse widely-spaced samples) carves the
        // tip's swept corridor, not just the isolated sample circles. Widths are
        // interpolated along with the positions.
        val step = (r / 2f).coerceIn(0.5f, 2f)
        val dense = ArrayList<Float>(n * 3)
        for (i in 0 until n) {
            if (i > 0) {
                val ax = p[i * 3 - 3]; val ay = p[i * 3 - 2]; val aw = p[i * 3 - 1]
                val bx = p[i * 3]; val by = p[i * 3 + 1]; val bw = p[i * 3 + 2]
                val d = hypot(bx - ax, by - ay)
                // When k is 0 or 1 the inner loop adds nothing, and only the original sample is
                // appended below.
                val k = (d / step).toInt()
                for (j in 1 until k) {
                    val t = j / k.toFloat()
                    dense += ax + (bx - ax) * t; dense += ay + (by - ay) * t; dense += aw + (bw - aw) * t
                }
            }
            dense += p[i * 3]; dense += p[i * 3 + 1]; dense += p[i * 3 + 2]
        }
        val pieces = ArrayList<InkStroke>()
        var cur = ArrayList<Float>()
        fun flush() {
            // A piece needs at least two samples (6 floats). copy keeps every other field of the
            // source stroke.
            if (cur.size >= 6) pieces += stroke.copy(points = cur)
            cur = ArrayList()
        }
        val m = dense.size / 3
        for (i in 0 until m) {
            val px = dense[i * 3]; val py = dense[i * 3 + 1]; val pw = dense[i * 3 + 2]
            // A sample inside the tip circle, widened by its own half-width, ends the current run
            // and is itself dropped.
            if (hypot(px - x, py - y) <= r + pw / 2f) flush() else {
                cur.add(px); cur.add(py); cur.add(pw)
            }
        }
        flush()
        // If every sample was covered, this is an empty list, meaning the whole stroke is erased.
        // That differs from null, which means no change.
        return pieces
    }
}
