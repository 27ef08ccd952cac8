/*
 * Draws a drawing's strokes onto a Compose canvas, caching each stroke's outline path and fill
 * paint keyed by object identity. Because the key is the instance, a stroke must be replaced
 * rather than mutated for its path to be rebuilt, and equal but distinct copies get separate
 * entries. draw prunes dead entries once the cache outgrows the stroke list by more than 64. It
 * then applies translation followed by scale, and skips strokes outside an optional vertical band.
 */
package com.syremex.noteplanner.ink

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import java.util.IdentityHashMap

/** Canvas painter: each stroke's filled outline polygon is built once and cached
 *  (identity-keyed), so repeated draws don't re-tessellate the strokes. */
class InkPainter(private val darkText: Int?) {
    private class Entry(val path: Path, val paint: Paint)
    private val cache = IdentityHashMap<InkStroke, Entry>()
    // Cached bounds per cached path, so they aren't recomputed every frame.
    private val boundsCache = IdentityHashMap<Entry, Rect>()

    /**
     * The colour is resolved with darkText when the entry is created, so it stays fixed for the
     * life of this painter.
     */
    private fun entry(stroke: InkStroke): Entry = cache.getOrPut(stroke) {
        val p = InkRenderer.outline(stroke)
        Entry(p, Paint().apply {
            isAntiAlias = true
            style = PaintingStyle.Fill
            color = Color(InkRenderer.inkColor(stroke, darkText))
        })
    }

    /** `visibleTopDp` / `visibleBottomDp`: only strokes intersecting that
     *  document-y range are drawn (defaults = whole document). */
    fun draw(
        canvas: Canvas, drawing: InkDrawing, scale: Float,
        offsetX: Float = 0f, offsetY: Float = 0f,
        visibleTopDp: Float = -Float.MAX_VALUE, visibleBottomDp: Float = Float.MAX_VALUE,
    ) {
        // The 64-entry slack keeps prune from running on every frame while strokes are being
        // erased or undone.
        if (cache.size > drawing.strokes.size + 64) prune(drawing)
        canvas.save()
        canvas.translate(offsetX, offsetY)
        // Translating before scaling means the offsets are in canvas units, while paths and the
        // visible band are in document units.
        canvas.scale(scale, scale)
        for (stroke in drawing.strokes) {
            if (stroke.count == 0) continue
            val e = entry(stroke)
            // Bounds are computed and cached only when a band was actually given.
            if (visibleBottomDp != Float.MAX_VALUE || visibleTopDp != -Float.MAX_VALUE) {
                val b = boundsCache.getOrPut(e) { e.path.getBounds() }
                if (b.bottom < visibleTopDp || b.top > visibleBottomDp) continue
            }
            canvas.drawPath(e.path, e.paint)
        }
        canvas.restore()
    }

    /** Drop cache entries for strokes the drawing no longer contains (erased/undone) so
     *  the table can't grow without bound over a long session. */
    private fun prune(drawing: InkDrawing) {
        val live = IdentityHashMap<InkStroke, Boolean>()
        for (s in drawing.strokes) live[s] = true
        val it = cache.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // The bounds entry is removed together with the stroke entry, so both tables shrink
            // together.
            if (e.key !in live) { boundsCache.remove(e.value); it.remove() }
        }
    }
}
