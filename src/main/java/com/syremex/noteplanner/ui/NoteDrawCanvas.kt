/*
 * The drawing surface of a note: a 600 dp wide sheet as tall as its pages and ink, scrolled by the
 * wheel or dragged with the right or middle button. PDF pages lie under the ink; the left button
 * draws with the chosen tool (a hold snaps the stroke to a shape) or erases when the eraser is on.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.ink.InkFormat
import com.syremex.noteplanner.ink.InkEdit
import com.syremex.noteplanner.ink.InkPainter
import com.syremex.noteplanner.ink.InkRenderer
import com.syremex.noteplanner.ink.InkStroke
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.ink.ShapeSnap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where the sheet sits in the view, px; document units are dp. */
private class DrawView {
    /**
     * Pixels per dp, set from LocalDensity on every composition. Document coordinates times scale
     * give view pixels.
     */
    var scale = 1f
    /**
     * viewW, viewH and docH are plain fields in px, refreshed during composition. Changing them
     * does not by itself schedule a redraw.
     */
    var viewW = 0f
    var viewH = 0f
    var docH = 0f
    /**
     * The sheet's fixed width of NotePages.WIDTH dp, converted to px.
     */
    val docW get() = NotePages.WIDTH * scale
    /**
     * panX and scrollY are snapshot state. The Canvas draw block reads them through offX and offY,
     * so panning or scrolling redraws it.
     */
    var panX by mutableFloatStateOf(0f)
    var scrollY by mutableFloatStateOf(0f)

    /** The sheet is centred when it fits, else panned. */
    val offX get() = if (viewW >= docW) (viewW - docW) / 2f else panX.coerceIn(viewW - docW, 0f)
    /**
     * The stored scroll is clamped whenever it is read, so a shorter document or a taller view
     * never shows space past the end. For example, with docH 3000, viewH 800 and scrollY 2500,
     * maxScroll is 2200 and offY is -2200.
     */
    val offY get() = -scrollY.coerceIn(0f, maxScroll)
    private val maxScroll get() = (docH - viewH).coerceAtLeast(0f)

    /**
     * panBy starts from the effective, clamped offsets rather than the raw stored ones, so an
     * out-of-range stored value never soaks up part of a drag. Dragging down by dy lowers scrollY:
     * with offY at -100 and dy 30, scrollY becomes 70.
     */
    fun panBy(dx: Float, dy: Float) {
        // When the sheet fits, minOf makes the range [0, 0], so panX stays 0. offX ignores panX in
        // that case anyway.
        panX = (offX + dx).coerceIn(minOf(0f, viewW - docW), 0f)
        scrollY = (-offY - dy).coerceIn(0f, maxScroll)
    }

    /** A point of the view in document units. */
    fun doc(p: Offset) = Offset((p.x - offX) / scale, (p.y - offY) / scale)
}

/**
 * The gesture handler and the draw block share view, live and eraserAt. Gestures change them, and
 * reading them in the draw block triggers the redraw.
 */
@Composable
internal fun NoteDrawCanvas(ds: NoteDrawState, pagesRaw: String?, modifier: Modifier) {
    val t = mono()
    // The pages are re-parsed only when the raw string changes. tops holds each page's top edge in
    // dp and is used when the pages are drawn.
    val pages = remember(pagesRaw) { NotePages.parse(pagesRaw) }
    val tops = remember(pages) { NotePages.tops(pages) }
    // A change to BlobStore.version reruns the image loading below, so pages whose bytes arrive
    // later are drawn once they are available.
    val blobs by BlobStore.version.collectAsState()
    // Decoding runs on the IO dispatcher and starts from an empty list. Until it finishes,
    // getOrNull returns null and every page is drawn as an outline. A page whose imageBytes is
    // null stays null.
    val images by produceState(emptyList<ImageBitmap?>(), pages, blobs) {
        value = withContext(Dispatchers.IO) { pages.map { p -> NotePages.imageBytes(p)?.let(::decodeImageBitmap) } }
    }
    // On a dark theme the text colour is handed to the painter as ARGB, and on a light theme null
    // is passed. The painter is rebuilt only when this value changes.
    val darkText = if (t.isDark) t.text.toArgb() else null
    val painter = remember(darkText) { InkPainter(darkText) }
    // The pointerInput coroutine is keyed only on ds. It reads dark through this updated state, so
    // a stroke started after a theme switch uses the current value rather than the one captured
    // first.
    val dark by rememberUpdatedState(darkText)
    // live and view are remembered per ds, so switching to another note's state resets the scroll
    // position and any stroke in progress.
    val live = remember(ds) { LiveStroke() }
    val view = remember(ds) { DrawView() }
    // The eraser cursor in document units, null whenever no erase gesture is running. It is state,
    // so the circle redraws as it moves.
    var eraserAt by remember(ds) { mutableStateOf<Offset?>(null) }
    val height = noteDrawHeight(pages, ds.drawing)
    // The wheel delta goes through panBy, and the lambda returns only the scroll actually applied.
    // At the top or bottom it returns 0, leaving the rest of the delta unconsumed.
    val wheel = rememberScrollableState { d -> val before = view.scrollY; view.panBy(0f, -d); view.scrollY - before }
    BoxWithConstraints(modifier.background(t.side).clipToBounds()) {
        view.scale = LocalDensity.current.density
        view.viewW = constraints.maxWidth.toFloat()
        view.viewH = constraints.maxHeight.toFloat()
        // docH is never smaller than the view, so on a short note maxScroll is 0 and the sheet
        // background fills the whole view.
        view.docH = maxOf(height * view.scale, view.viewH)
        Canvas(
            Modifier.fillMaxSize()
                .scrollable(wheel, Orientation.Vertical, reverseDirection = true)
                .pointerInput(ds) {
                    // Each gesture waits for any press and picks its mode once from that first
                    // press. It then follows only that pointer id until the pointer is released or
                    // disappears.
                    awaitEachGesture {
                        // awaitFirstDown takes only the left button; any button starts a gesture here.
                        var first: PointerEvent
                        // Events are read until one contains a change that has just gone down.
                        do first = awaitPointerEvent() while (first.changes.none { it.changedToDown() })
                        val down = first.changes.first { it.changedToDown() }
                        val mode = when {
                            // A mouse press without the primary button (right or middle) pans. The
                            // eraser toggle or an eraser-type pointer erases, and everything else
                            // draws, including left mouse, touch and stylus.
                            down.type == PointerType.Mouse && !first.buttons.isPrimaryPressed -> GestureMode.PAN
                            ds.eraser || down.type == PointerType.Eraser -> GestureMode.ERASE
                            else -> GestureMode.DRAW
                        }
                        down.consume()
                        // A mouse has no pressure, so it uses a fixed 0.5. Other pointers pass
                        // their pressure to InkEdit.pressureWidth together with the current ink
                        // and width.
                        fun width(c: PointerInputChange) =
                            InkEdit.pressureWidth(ds.ink, ds.width, if (c.type == PointerType.Mouse) 0.5f else c.pressure)
                        when (mode) {
                            // positionChange is added to the offsets so the sheet follows the
                            // pointer. The loop ends when the pointer is released or no longer
                            // reported.
                            GestureMode.PAN -> while (true) {
                                val c = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if (!c.pressed) break
                                view.panBy(c.positionChange().x, c.positionChange().y)
                                c.consume()
                            }
                            // try/finally makes endErase and clearing the cursor run even if the
                            // gesture coroutine is cancelled, for example when pointerInput
                            // restarts for a new ds.
                            GestureMode.ERASE -> try {
                                // beginErase and endErase bracket every eraseAt call of this
                                // gesture.
                                ds.beginErase()
                                var c = down
                                while (true) {
                                    // The first pass erases at the press point itself, before any
                                    // movement is awaited. The radius is half the eraser size in
                                    // document units.
                                    val at = view.doc(c.position)
                                    eraserAt = at
                                    ds.eraseAt(at.x, at.y, ds.eraserSize / 2)
                                    // Only each event's latest position is erased, not its
                                    // historical points.
                                    c = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (!c.pressed) break
                                    c.consume()
                                }
                            } finally {
                                ds.endErase()
                                eraserAt = null
                            }
                            // The live stroke takes the ink, the raw colour and the paint colour
                            // resolved for the current theme, then gets its first point at the
                            // press.
                            GestureMode.DRAW -> try {
                                live.start(ds.ink, ds.color, InkRenderer.inkColor(InkStroke(ds.ink, InkFormat.hex(ds.color)), dark))
                                var hold = view.doc(down.position)
                                live.add(hold.x, hold.y, width(down))
                                // 펜이 HOLD_SLOP 안에서 HOLD_MS 동안 멈추면 도형으로 바꾼다(한 번만).
                                var holdAt: Long? = System.currentTimeMillis()
                                var snapped = false
                                while (true) {
                                    // due is the number of milliseconds left before the hold timer
                                    // fires. It is null when snapping is off, when a snap already
                                    // succeeded, or after a timeout has cleared holdAt. For
                                    // example, if the hold began 200 ms ago the wait is HOLD_MS
                                    // minus 200.
                                    val due = holdAt?.takeIf { ds.shapeSnap && !snapped }?.let { it + ShapeSnap.HOLD_MS - System.currentTimeMillis() }
                                    // coerceAtLeast(1) makes an overdue timer time out at once
                                    // instead of being given zero or a negative timeout.
                                    val ev = if (due == null) awaitPointerEvent() else withTimeoutOrNull(due.coerceAtLeast(1)) { awaitPointerEvent() }
                                    // A null event means the pointer stayed within the slop until
                                    // the timer ran out. After a failed snap, moving past
                                    // HOLD_SLOP restarts the timer for another try; after a
                                    // successful one, due stays null for the rest of the stroke.
                                    if (ev == null) {
                                        snapped = snapLive(live)
                                        holdAt = null
                                        continue
                                    }
                                    // Losing the pointer or releasing it ends the loop, and the
                                    // finally block commits the stroke.
                                    val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                                    if (!c.pressed) break
                                    c.consume()
                                    // After a snap, further movement is consumed but ignored, so
                                    // the shape stays as snapped until release.
                                    if (snapped) continue
                                    (c.historical.map { it.position } + c.position).forEach { p ->
                                        view.doc(p).let { live.add(it.x, it.y, width(c)) }
                                    }
                                    // The hold anchor moves, and the timer restarts, only when the
                                    // pointer is more than HOLD_SLOP document units from the
                                    // anchor. Jitter inside the slop keeps the timer running.
                                    val at = view.doc(c.position)
                                    if ((at - hold).getDistance() > ShapeSnap.HOLD_SLOP) {
                                        hold = at; holdAt = System.currentTimeMillis()
                                    }
                                }
                            } finally {
                                // This runs on release, on loss of the pointer and on
                                // cancellation. take() hands over the finished stroke, or null, to
                                // ds.addStroke.
                                live.take()?.let(ds::addStroke)
                            }
                        }
                    }
                }
        ) {
            // The offsets are read once per frame, and reading them here ties the redraw to panX
            // and scrollY.
            val s = view.scale
            val ox = view.offX
            val oy = view.offY
            drawRect(t.bg, Offset(ox, oy), Size(view.docW, view.docH))
            pages.forEachIndexed { i, p ->
                val at = IntOffset(ox.roundToInt(), (oy + tops[i] * s).roundToInt())
                val size = IntSize((p.w * s).roundToInt(), (p.h * s).roundToInt())
                val img = images.getOrNull(i)
                // A page whose image is not decoded yet, or has none, is drawn as a 1 px outline
                // in the line colour.
                if (img != null) drawImage(img, dstOffset = at, dstSize = size)
                else drawRect(t.line, Offset(at.x.toFloat(), at.y.toFloat()), Size(size.width.toFloat(), size.height.toFloat()), style = Stroke(1f))
            }
            // The last two arguments give the visible band in document units. With scale 2, oy
            // -400 and height 800, the band is 200 to 600 dp.
            painter.draw(drawContext.canvas, ds.drawing, s, ox, oy, -oy / s, (-oy + size.height) / s)
            // Reading version here is what makes the draw block redraw whenever the live stroke
            // changes.
            live.version // 그리는 중인 획이 바뀔 때마다 다시 그린다
            if (live.n > 0) {
                // Live points are in document units. Translating by the offset and then scaling
                // about the origin maps a point x to ox + x·s px.
                withTransform({ translate(ox, oy); scale(s, s, Offset.Zero) }) {
                    drawPath(InkRenderer.outline(live.buf, live.n, live.ink), Color(live.paintColor))
                }
            }
            eraserAt?.let {
                drawCircle(t.muted, ds.eraserSize / 2 * s, Offset(ox + it.x * s, oy + it.y * s), style = Stroke(1.5f * s))
            }
        }
    }
}

/** Replaces the stroke under way by its shape, if [ShapeSnap] finds one. */
private fun snapLive(live: LiveStroke): Boolean {
    // The buffer holds three floats per point, so copyOf(n * 3) trims it to the points in use. A
    // null from ShapeSnap returns false and leaves the stroke as it is.
    val shape = ShapeSnap.snapped(InkStroke(live.ink, InkFormat.hex(live.color), live.buf.copyOf(live.n * 3).toList()))
        ?: return false
    // The buffer and count are swapped for the shape's points, and bumping version redraws the
    // live stroke.
    live.buf = shape.points.toFloatArray()
    live.n = shape.count
    live.version++
    return true
}
