/*
 * Turns a hand-drawn stroke into a clean geometric shape when the stroke is close enough to one.
 * snapped unpacks the stroke's flat x, y, width triples into points, recognize classifies them,
 * and outline resamples the chosen shape into densely spaced points that replace the stroke's own.
 * recognize filters by size and tests for a straight line first. It then simplifies with rdp,
 * mergeNear and dropStraight before scoring polygon, ellipse or polyline fits with the mean-error
 * helpers. Most thresholds are scaled by the bounding-box size, and the object keeps no state
 * between calls.
 */
package com.syremex.noteplanner.ink

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shape beautification. Recognizes a stroke that is almost a line /
 * polyline / triangle / quadrilateral / ellipse and replaces the
 * hand-drawn points with a crisp geometric outline.
 *
 * Algorithm, in order:
 *   1. Discard strokes that are too short or small to be intended shapes.
 *   2. If endpoint-gap / path-length > 0.92, snap to a straight line.
 *   3. Otherwise simplify with Ramer–Douglas–Peucker (collapse jitter).
 *   4. Closed strokes are fit by the best of {3-gon, 4-gon, ellipse} via
 *      mean distance error; axis-aligned quadrilaterals are squared up.
 *   5. Open strokes with 2–4 corners are checked against a plain polyline fit;
 *      anything else returns null so free-form ink is left untouched.
 */
object ShapeSnap {

    /** Pen must be (nearly) still for this long before we trigger a snap. */
    const val HOLD_MS: Long = 450

    /** Max movement allowed while holding the pen for a snap. */
    const val HOLD_SLOP: Float = 5f

    /** A point in model space. */
    data class P(val x: Float, val y: Float)

    /** What [recognize] can return. */
    sealed class Shape {
        /**
         * Endpoints of a straight segment, in the order the stroke was drawn.
         */
        data class Line(val a: P, val b: P) : Shape()
        /**
         * Axis-aligned ellipse given by centre and half-widths; rx equals ry for a snapped circle.
         */
        data class Ellipse(val cx: Float, val cy: Float, val rx: Float, val ry: Float) : Shape()
        /**
         * Corners of a closed shape; the edge from the last corner back to the first is implied.
         */
        data class Polygon(val corners: List<P>) : Shape()
        /**
         * Corners of an open path, with no closing edge.
         */
        data class Polyline(val corners: List<P>) : Shape()
    }

    /**
     * Classify the given raw points. Returns null when no shape is
     * recognized — callers should treat that as "leave the stroke alone".
     */
    fun recognize(raw: List<P>): Shape? {
        val pts = dedupe(raw)
        // Fewer than three distinct points cannot describe any shape.
        if (pts.size < 3) return null
        val perim = pathLength(pts)
        val box = bounds(pts)
        val size = max(box[2] - box[0], box[3] - box[1])
        // Rejects tiny scribbles and taps; a stroke needs at least 24 units of path and a 12-unit
        // box side.
        if (perim < 24f || size < 12f) return null

        val first = pts.first()
        val last = pts.last()
        val gap = dist(first, last)

        // A nearly straight stroke has an endpoint gap close to its path length; for example, path
        // 100 and gap 95 give 0.95, which snaps to a line.
        if (gap / perim > 0.92f) {
            return Shape.Line(first, last)
        }

        // For size 200, the stroke counts as closed when its ends are within max(18, 44) = 44
        // units, and epsilon becomes max(4, 14) = 14.
        val closed = gap < max(18f, 0.22f * size)
        val epsilon = max(4f, 0.07f * size)
        val simplified = rdp(pts, epsilon)

        if (closed) {
            // rdp always keeps both ends of the stroke, and on a closed stroke the last point sits
            // near the first, so it is removed to avoid a doubled corner.
            var poly = simplified.dropLast(1) // drop duplicated join point
            if (poly.size > 3) poly = mergeNear(poly, closed = true, minDist = 0.18f * size)
            poly = dropStraight(poly, closed = true)

            var polyErr = Float.POSITIVE_INFINITY
            if (poly.size == 3 || poly.size == 4) {
                // Only triangles and quadrilaterals get a polygon score, and dividing by size
                // makes the score independent of drawing scale.
                polyErr = polygonError(pts, poly) / size
            }
            val ellErr = ellipseError(pts, box)

            // A polygon wins only if it fits well on its own terms and also beats the ellipse
            // error by at least 10 percent.
            if (polyErr < 0.06f && polyErr <= ellErr * 0.9f) {
                val fitted = if (poly.size == 4) squareUp(poly) else poly
                return Shape.Polygon(fitted)
            }
            if (ellErr < 0.16f) {
                val rx0 = (box[2] - box[0]) / 2f
                val ry0 = (box[3] - box[1]) / 2f
                // The smaller radius is floored at 1 to avoid dividing by zero on a flat box.
                val ratio = max(rx0, ry0) / max(min(rx0, ry0), 1f)
                val fixedRx: Float
                val fixedRy: Float
                // Near-circles become exact circles; for example, rx0 50 and ry0 55 give a ratio
                // of 1.1, so both radii become 52.5.
                if (ratio < 1.15f) {
                    fixedRx = (rx0 + ry0) / 2f; fixedRy = fixedRx
                } else {
                    fixedRx = rx0; fixedRy = ry0
                }
                return Shape.Ellipse(
                    (box[0] + box[2]) / 2f,
                    (box[1] + box[3]) / 2f,
                    fixedRx,
                    fixedRy,
                )
            }
            // A closed stroke that fits neither a polygon nor an ellipse is left alone.
            return null
        } else {
            // Open strokes use a slightly smaller merge distance than closed ones.
            var nodes = mergeNear(simplified, closed = false, minDist = 0.15f * size)
            nodes = dropStraight(nodes, closed = false)
            // Only paths of 2 to 4 nodes are snapped, so longer zigzags stay free-form.
            if (nodes.size < 2 || nodes.size > 4) return null
            if (polylineError(pts, nodes) / size < 0.06f) {
                // Two nodes left after merging and dropping straight vertices is just a line.
                if (nodes.size == 2) return Shape.Line(nodes[0], nodes[1])
                return Shape.Polyline(nodes)
            }
            return null
        }
    }

    /**
     * Resample a recognized shape into a clean densely-spaced point list.
     * Each polygon / polyline vertex is emitted three times.
     */
    fun outline(shape: Shape, spacing: Float = 3f): List<P> {
        return when (shape) {
            is Shape.Line -> sample(listOf(shape.a, shape.b), spacing, closed = false)
            is Shape.Polygon -> sample(shape.corners, spacing, closed = true)
            is Shape.Polyline -> sample(shape.corners, spacing, closed = false)
            is Shape.Ellipse -> {
                // The circumference is estimated from the root-mean-square radius, which is exact
                // for a circle; for r = 30 this gives about 188.5, so n = 62 at spacing 3.
                val circ = 2 * PI.toFloat() * sqrt((shape.rx * shape.rx + shape.ry * shape.ry) / 2f)
                val n = max(24, (circ / spacing).toInt())
                // inclusive range so the outline closes on its starting point
                (0..n).map { i ->
                    val a = i.toFloat() / n * 2 * PI.toFloat() - PI.toFloat() / 2f
                    // At i = 0 the angle is minus half pi, so the outline starts at (cx, cy - ry).
                    P(shape.cx + shape.rx * cos(a), shape.cy + shape.ry * sin(a))
                }
            }
        }
    }

    /**
     * Return a copy of the stroke with its points replaced by the outline
     * of the recognized shape (using the width at the stroke's midpoint),
     * or null if no shape matched.
     */
    fun snapped(stroke: InkStroke): InkStroke? {
        // The points array is stored flat as x, y, width triples, so count is the number of
        // triples.
        val n = stroke.count
        if (n < 3) return null
        val pts = stroke.points
        val raw = (0 until n).map { i ->
            P(pts[i * 3], pts[i * 3 + 1])
        }
        val shape = recognize(raw) ?: return null
        val mid = n / 2
        // With n = 7, mid is 3, and the width is read from index 11.
        val width = pts[mid * 3 + 2]
        val flat = ArrayList<Float>()
        for (p in outline(shape)) {
            flat.add(p.x); flat.add(p.y); flat.add(width)
        }
        return stroke.copy(points = flat)
    }

    // ---- internals ----

    /** Resample polyline (or polygon outline if closed) by arc length. */
    private fun sample(corners: List<P>, spacing: Float, closed: Boolean): List<P> {
        // For a closed shape, the first corner is appended so the closing edge is sampled too.
        val list = if (closed && corners.isNotEmpty()) corners + corners.first() else corners
        val out = ArrayList<P>()
        for (i in 0 until list.size - 1) {
            val a = list[i]; val b = list[i + 1]
            val len = dist(a, b)
            // Every edge gets at least one sample, however short it is.
            val k = max(1, (len / spacing).toInt())
            // Emit each vertex three times (twice here, once more as the
            // first interpolated sample) so the corners stay sharp.
            out.add(a); out.add(a)
            // j stops before k, so b is not emitted here; it becomes the next edge's a, or is
            // added once the loop ends.
            for (j in 0 until k) out.add(lerp(a, b, j.toFloat() / k))
        }
        list.lastOrNull()?.let {
            out.add(it); out.add(it); out.add(it)
        }
        return out
    }

    /**
     * Drops points closer than half a unit to the last kept point, removing repeats from a still
     * pen.
     */
    private fun dedupe(p: List<P>): List<P> {
        val out = ArrayList<P>()
        for (pt in p) if (out.isEmpty() || dist(out.last(), pt) >= 0.5f) out.add(pt)
        return out
    }

    /**
     * Sums the segment lengths; it returns 0 for fewer than two points.
     */
    fun pathLength(p: List<P>): Float {
        var s = 0f
        for (i in 1 until p.size) s += dist(p[i - 1], p[i])
        return s
    }

    /**
     * The order is minX, minY, maxX, maxY, and callers index box[0] to box[3] in that order.
     */
    private fun bounds(p: List<P>): FloatArray {
        return floatArrayOf(p.minOf { it.x }, p.minOf { it.y }, p.maxOf { it.x }, p.maxOf { it.y })
    }

    private fun dist(a: P, b: P): Float = hypot(a.x - b.x, a.y - b.y)

    private fun lerp(a: P, b: P, t: Float): P =
        P(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /** Distance from point to segment — delegate to shared impl. */
    private fun segDist(p: P, a: P, b: P): Float = InkEdit.segmentDistance(p.x, p.y, a.x, a.y, b.x, b.y)

    /**
     * Recursive Ramer–Douglas–Peucker: it splits at the point farthest from the chord and keeps it
     * as a corner when that point is farther than eps.
     */
    private fun rdp(p: List<P>, eps: Float): List<P> {
        if (p.size <= 2) return p
        val a = p.first(); val b = p.last()
        var idx = 0; var maxD = 0f
        for (i in 1 until p.size - 1) {
            val d = segDist(p[i], a, b)
            if (d > maxD) { maxD = d; idx = i }
        }
        // When the ends nearly coincide, the chord has no direction, so the split is taken at the
        // point farthest from the start instead.
        if (dist(a, b) < 1f) {
            idx = (1 until p.size - 1).maxByOrNull { dist(p[it], a) } ?: 0
            if (idx <= 0) return listOf(a, b)
        } else if (maxD <= eps) {
            return listOf(a, b)
        }
        val left = rdp(p.subList(0, idx + 1), eps)
        val right = rdp(p.subList(idx, p.size), eps)
        // The split point ends the left half and starts the right half, so one copy of it is
        // dropped.
        return left.dropLast(1) + right
    }

    private fun mergeNear(p: List<P>, closed: Boolean, minDist: Float): List<P> {
        val out = ArrayList<P>()
        for (i in p.indices) {
            val isLast = i == p.size - 1
            // Skips points within minDist of the last kept point; an open path's final point is
            // never skipped here.
            if (out.isNotEmpty() && dist(out.last(), p[i]) < minDist && (closed || !isLast)) continue
            // An open path's true endpoint replaces a too-close previous node, so the stroke keeps
            // its real end.
            if (!closed && isLast && out.size > 1 && dist(out.last(), p[i]) < minDist) {
                out[out.size - 1] = p[i]
                continue
            }
            out.add(p[i])
        }
        // On a closed shape, a last node near the first is the same corner seen twice.
        if (closed && out.size > 3 && dist(out.first(), out.last()) < minDist) out.removeAt(out.size - 1)
        return out
    }

    private fun dropStraight(p: List<P>, closed: Boolean): List<P> {
        val minLen = if (closed) 3 else 2
        if (p.size <= minLen) return p
        val out = p.toMutableList()
        var changed = true
        while (changed && out.size > minLen) {
            changed = false
            val range = if (closed) out.indices else (1 until out.size - 1)
            for (i in range) {
                val m = out.size
                val pr = out[(i - 1 + m) % m]; val nx = out[(i + 1) % m]; val cur = out[i]
                val v1x = pr.x - cur.x; val v1y = pr.y - cur.y
                val v2x = nx.x - cur.x; val v2y = nx.y - cur.y
                val dot = v1x * v2x + v1y * v2y
                val mag = hypot(v1x, v1y) * hypot(v2x, v2y)
                val cosA = dot / max(mag, 1e-3f)
                // A cosine below -0.94 means an interior angle above about 160 degrees, so the
                // vertex lies almost on a straight run and is removed.
                if (cosA < -0.94f) {
                    // Removing shifts the indices, so the scan restarts from the beginning until
                    // no vertex is removed.
                    out.removeAt(i); changed = true; break
                }
            }
        }
        return out
    }

    /**
     * Mean distance from each raw point to the nearest polygon edge, including the closing edge.
     */
    private fun polygonError(pts: List<P>, corners: List<P>): Float {
        var total = 0.0
        val edges = corners.indices.map { corners[it] to corners[(it + 1) % corners.size] }
        for (pt in pts) {
            var best = Float.POSITIVE_INFINITY
            for (e in edges) {
                best = min(best, segDist(pt, e.first, e.second))
            }
            total += best
        }
        return total.toFloat() / pts.size
    }

    private fun polylineError(pts: List<P>, corners: List<P>): Float {
        var total = 0.0
        // Unlike the polygon version, it has no closing edge from the last corner back to the
        // first.
        val edges = (0 until corners.size - 1).map { corners[it] to corners[it + 1] }
        for (pt in pts) {
            var best = Float.POSITIVE_INFINITY
            for (e in edges) {
                best = min(best, segDist(pt, e.first, e.second))
            }
            total += best
        }
        return total.toFloat() / pts.size
    }

    private fun ellipseError(pts: List<P>, box: FloatArray): Float {
        val rx = max((box[2] - box[0]) / 2f, 1f); val ry = max((box[3] - box[1]) / 2f, 1f)
        val cx = (box[0] + box[2]) / 2f; val cy = (box[1] + box[3]) / 2f
        var total = 0.0
        for (pt in pts) {
            // Coordinates are normalised so that points on the box-inscribed ellipse have radius
            // 1; the centre gives error 1, and a point on the ellipse gives 0.
            val dx = (pt.x - cx) / rx; val dy = (pt.y - cy) / ry
            total += abs(sqrt(dx * dx + dy * dy) - 1f)
        }
        return total.toFloat() / pts.size
    }

    private fun squareUp(c: List<P>): List<P> {
        if (c.size != 4) return c
        fun ang(a: P, b: P): Float {
            // The edge angle is folded into 0 to 90 degrees; within 10 degrees of horizontal or
            // vertical counts as aligned.
            val r = abs(atan2(b.y - a.y, b.x - a.x)) * 180f / PI.toFloat()
            val m = r % 90f
            return if (m < 10f || m > 80f) 0f else -1f
        }
        val aligned = (0 until 4).all { ang(c[it], c[(it + 1) % 4]) == 0f }
        if (!aligned) return c
        val xs = c.map { it.x }.sorted(); val ys = c.map { it.y }.sorted()
        // Pairs of the sorted coordinates are averaged; for example, xs 10, 12, 98, 101 give left
        // 11 and right 99.5.
        val left = (xs[0] + xs[1]) / 2f; val right = (xs[2] + xs[3]) / 2f
        val top = (ys[0] + ys[1]) / 2f; val bot = (ys[2] + ys[3]) / 2f
        // The corners are returned clockwise from top-left whatever order they were drawn in.
        return listOf(P(left, top), P(right, top), P(right, bot), P(left, bot))
    }
}
