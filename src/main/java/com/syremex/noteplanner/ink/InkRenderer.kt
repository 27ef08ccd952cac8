/*
 * Turns a stored stroke into a display color and a filled vector outline. outline smooths the flat
 * (x, y, width) triples into a quadratic B-spline, sampled through Samples, which merges
 * near-duplicate points. It then offsets each sample along its unit normal by half its width,
 * tracing one side forward and the other back, joined by caps chosen by ink type. inkColor works
 * separately: it scales alpha by ink type and can swap near-black RGB for a given text color. The
 * Path passed in is reset before drawing, so one Path can be reused across calls.
 */
package com.syremex.noteplanner.ink

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Vector geometry and display colors for strokes. Everything here derives purely from the
 * stored stroke (ink, color, points).
 */
object InkRenderer {

    /** Resolved ARGB for display: respects pencil/marker translucency and a drawing-surface
     *  text color (near-black ink renders in [darkText]'s RGB when it is given). */
    fun inkColor(stroke: InkStroke, darkText: Int?): Int {
        var argb = InkFormat.argb(stroke.color)
        if (darkText != null && isNearBlack(argb)) {
            // Keeps the original alpha byte and replaces only RGB; e.g. 0xFF101010 with darkText
            // 0xFFE0E0E0 becomes 0xFFE0E0E0 before alpha scaling.
            argb = (argb and 0xFFFFFF.inv()) or (darkText and 0xFFFFFF)
        }
        val mul = when (stroke.ink) {
            InkStroke.PENCIL -> PENCIL_ALPHA
            InkStroke.MARKER -> MARKER_ALPHA
            else -> 1f
        }
        // ushr keeps the top byte unsigned. A marker at alpha 255 gives 255 × 0.35 = 89.25, which
        // rounds to 89.
        val a = ((argb ushr 24 and 0xFF) * mul).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (argb and 0xFFFFFF)
    }

    fun isNearBlack(argb: Int): Boolean {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // The test uses only the brightest channel and ignores alpha, so a color with any channel
        // above 48 is never treated as near-black.
        return max(r, max(g, b)) <= 48
    }

    /** Filled outline of [stroke] into [into]. Built from a quadratic B-spline centerline
     *  with per-sample half-widths (variable-width stroke); pen/pencil end in round caps,
     *  marker in squared-off caps. */
    fun outline(stroke: InkStroke, into: Path = Path()): Path =
        outline(stroke.points.toFloatArray(), stroke.count, stroke.ink, into)

    /**
     * Precondition: pts holds at least 3n floats, and only the first n triples are read.
     */
    fun outline(pts: FloatArray, n: Int, ink: String, into: Path = Path()): Path {
        into.reset()
        if (n <= 0) return into
        val widthMul = if (ink == InkStroke.PENCIL) PENCIL_WIDTH else 1f
        val roundCaps = ink != InkStroke.MARKER

        if (n == 1) {
            // A single point becomes a dot with radius half its width, never below 0.3. A marker
            // gets a flat rectangle 1.2r tall instead.
            val r = max(pts[2] * widthMul / 2f, 0.3f)
            if (roundCaps) {
                into.addOval(Rect(pts[0] - r, pts[1] - r, pts[0] + r, pts[1] + r))
            } else {
                into.addRect(Rect(pts[0] - r, pts[1] - r * 0.6f, pts[0] + r, pts[1] + r * 0.6f))
            }
            return into
        }

        // Symmetric quadratic B-spline (on-curve = vertex midpoints, real vertices as
        // controls); width is interpolated with the same weights as position.
        val s = Samples(n * 4)
        s.add(pts[0], pts[1], pts[2])
        if (n == 2) {
            s.add(pts[3], pts[4], pts[5])
        } else {
            // Inner vertices are quadratic Bezier controls with ON-curve endpoints at the
            // midpoints between consecutive vertices (the real first/last vertices at the ends).
            for (k in 1 until n - 1) {
                val cx = pts[k * 3]
                val cy = pts[k * 3 + 1]
                val cw = pts[k * 3 + 2]
                val ax: Float
                val ay: Float
                val aw: Float
                // The first segment starts at the real first vertex rather than a midpoint, so the
                // curve begins exactly at the stroke's first point; the last segment mirrors this
                // below.
                if (k == 1) { ax = pts[0]; ay = pts[1]; aw = pts[2] } else {
                    ax = (pts[(k - 1) * 3] + cx) / 2f
                    ay = (pts[(k - 1) * 3 + 1] + cy) / 2f
                    aw = (pts[(k - 1) * 3 + 2] + cw) / 2f
                }
                val bx: Float
                val by: Float
                val bw: Float
                if (k == n - 2) {
                    bx = pts[(n - 1) * 3]; by = pts[(n - 1) * 3 + 1]; bw = pts[(n - 1) * 3 + 2]
                } else {
                    bx = (pts[(k + 1) * 3] + cx) / 2f
                    by = (pts[(k + 1) * 3 + 1] + cy) / 2f
                    bw = (pts[(k + 1) * 3 + 2] + cw) / 2f
                }
                val len = hypot(cx - ax, cy - ay) + hypot(bx - cx, by - cy)
                // One sample per 2.5 units of control-polygon length, clamped to 1..8; e.g. len 12
                // gives ceil(4.8) = 5 samples at t = 0.2 … 1.0. t = 0 is skipped because the
                // previous segment already added that point.
                val steps = ceil(len / 2.5f).toInt().coerceIn(1, 8)
                for (st in 1..steps) {
                    val t = st / steps.toFloat()
                    val u = 1f - t
                    s.add(
                        u * u * ax + 2f * u * t * cx + t * t * bx,
                        u * u * ay + 2f * u * t * cy + t * t * by,
                        u * u * aw + 2f * u * t * cw + t * t * bw,
                    )
                }
            }
        }

        val m = s.size
        // Every sample can merge into one when each lies within 0.15 of the previous. This then
        // falls back to a round dot, even for markers.
        if (m == 1) {
            val r = max(s.w(0) * widthMul / 2f, 0.3f)
            into.addOval(Rect(s.x(0) - r, s.y(0) - r, s.x(0) + r, s.y(0) + r))
            return into
        }

        // Per-sample unit normals (clamped one-sided tangents at the ends) and widths.
        val nx = FloatArray(m)
        val ny = FloatArray(m)
        val rad = FloatArray(m)
        for (k in 0 until m) {
            val k0 = max(k - 1, 0)
            val k1 = min(k + 1, m - 1)
            var tx = s.x(k1) - s.x(k0)
            var ty = s.y(k1) - s.y(k0)
            val tl = hypot(tx, ty)
            // When neighbours coincide, the tangent falls back to +x, so the normal stays defined
            // instead of dividing by zero.
            if (tl < 1e-4f) { tx = 1f; ty = 0f } else { tx /= tl; ty /= tl }
            // The normal is the tangent turned a quarter turn, (−ty, tx). The +normal side is
            // traced first and the −normal side on the way back.
            nx[k] = -ty; ny[k] = tx
            rad[k] = max(s.w(k) * widthMul / 2f, 0.3f)
        }

        // Left side out, tip cap, right side back, tail cap, close.
        into.moveTo(s.x(0) + nx[0] * rad[0], s.y(0) + ny[0] * rad[0])
        for (k in 1 until m) {
            into.lineTo(s.x(k) + nx[k] * rad[k], s.y(k) + ny[k] * rad[k])
        }
        val e = m - 1
        // The end cap starts at the end normal's angle and sweeps π to its opposite, landing where
        // the return side begins.
        if (roundCaps) cap(into, s.x(e), s.y(e), rad[e], atan2(ny[e], nx[e]))
        else squareCap(into, s.x(e), s.y(e), rad[e], nx[e], ny[e])
        for (k in m - 1 downTo 0) {
            into.lineTo(s.x(k) - nx[k] * rad[k], s.y(k) - ny[k] * rad[k])
        }
        // The tail cap starts from the negated start normal, where the return side ended, and
        // sweeps back to the very first point before close().
        if (roundCaps) cap(into, s.x(0), s.y(0), rad[0], atan2(-ny[0], -nx[0]))
        else squareCap(into, s.x(0), s.y(0), rad[0], -nx[0], -ny[0])
        into.close()
        return into
    }

    const val PENCIL_ALPHA = 0.85f
    const val MARKER_ALPHA = 0.35f
    const val PENCIL_WIDTH = 0.85f

    /** Half-disc bulge from angle [from] sweeping to [from]-π (the next contour side). */
    private fun cap(path: Path, cx: Float, cy: Float, r: Float, from: Float) {
        // Eight chords approximate the half circle; the start point is already on the path, so i
        // begins at 1.
        val segs = 8
        for (i in 1..segs) {
            val a = from - PI.toFloat() * i / segs
            path.lineTo(cx + cos(a) * r, cy + sin(a) * r)
        }
    }

    /** Square cap for marker: extend 0.35·r along the tangent past the endpoint, both corners. */
    private fun squareCap(path: Path, cx: Float, cy: Float, r: Float, nx: Float, ny: Float) {
        val tx = ny; val ty = -nx  // tangent = normal rotated -90°
        val ext = r * 0.35f  // squared-off (butt + small extension), not a full square cap
        // Both corners are pushed ext beyond the endpoint along the tangent passed in, so a marker
        // outline runs slightly past its end samples.
        path.lineTo(cx + nx * r + tx * ext, cy + ny * r + ty * ext)
        path.lineTo(cx - nx * r + tx * ext, cy - ny * r + ty * ext)
    }

    /**
     * Growable flat buffer of (x, y, width) triples; size counts triples, not floats.
     */
    private class Samples(cap: Int) {
        var data = FloatArray(maxOf(cap, 4) * 3)
        var size = 0
        fun x(i: Int) = data[i * 3]
        fun y(i: Int) = data[i * 3 + 1]
        fun w(i: Int) = data[i * 3 + 2]
        fun add(x: Float, y: Float, w: Float) {
            // A sample that nearly coincides with the previous one only updates its width.
            if (size > 0 && hypot(x - x(size - 1), y - y(size - 1)) < 0.15f) {
                // Overwriting the width instead of appending keeps consecutive samples at least
                // 0.15 apart.
                data[(size - 1) * 3 + 2] = w
                return
            }
            // The capacity doubles when the next triple would not fit. The initial capacity is at
            // least 4 triples, so doubling always adds room.
            if ((size + 1) * 3 > data.size) data = data.copyOf(data.size * 2)
            data[size * 3] = x; data[size * 3 + 1] = y; data[size * 3 + 2] = w
            size++
        }
    }
}
