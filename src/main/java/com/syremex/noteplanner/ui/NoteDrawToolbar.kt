/*
 * The toolbar of the draw pane: pen, pencil and marker, the colours (presets and the user's own,
 * added through an HSV picker), the width, the eraser and its size, shape snapping, undo, redo and
 * clear. It folds into one button; the pane's NoteDrawState keeps every choice.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.ink.InkEdit
import com.syremex.noteplanner.ink.InkRenderer
import com.syremex.noteplanner.ink.InkStroke

/**
 * The tool chips appear in this order, each with its label.
 */
private val TOOLS = listOf(InkStroke.PEN to "펜", InkStroke.PENCIL to "연필", InkStroke.MARKER to "형광펜")

/** The custom colour list [raw] with [color] added, keeping the newest [InkColors.MAX]. */
internal fun withCustomColor(raw: String, color: Int): String =
    InkColors.encode((InkColors.parse(raw) - color + color).takeLast(InkColors.MAX))

/**
 * Every tool choice lives in ds, and the canvas reads it when a gesture starts. Only the open
 * colour picker is local state, and the custom colours are stored in prefs.
 */
@Composable
internal fun NoteDrawToolbar(ds: NoteDrawState, prefs: Prefs) {
    val t = mono()
    // picking belongs to the toolbar, not to ds. Closing the toolbar clears it.
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(t.bg)) {
        // While folded, the toolbar shows only the button that opens it.
        if (!ds.toolbarOpen) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { MonoButton("도구 열기", compact = true) { ds.toggleToolbar() } }
        } else {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Choosing a tool also turns the eraser off. A tool chip shows as selected only
                // while not erasing.
                TOOLS.forEach { (ink, label) -> MonoChip(label, !ds.eraser && ds.ink == ink) { ds.ink = ink; ds.eraser = false } }
                MonoChip("지우개", ds.eraser) { ds.toggleEraser() }
                Gap()
                // With the eraser on, the row shows eraser mode and size. Otherwise it shows
                // colours and width.
                if (ds.eraser) {
                    MonoChip("부분", ds.partialEraser) { ds.partialEraser = true }
                    MonoChip("획 전체", !ds.partialEraser) { ds.partialEraser = false }
                    // Presets are labelled as whole numbers. A chip is selected only on exact
                    // float equality, so a slider value between presets selects none of them.
                    InkEdit.eraserPresets.forEach { v -> MonoChip("${v.toInt()}", ds.eraserSize == v) { ds.setEraser(v) } }
                    // The slider and the preset chips both go through setEraser.
                    DrawSlider(ds.eraserSize, InkEdit.eraserRange, ds::setEraser)
                } else {
                    // Collecting the pref during composition redraws the swatches when a colour is
                    // added. Presets come first and distinct() drops any custom colour that
                    // repeats one.
                    val custom = InkColors.parse(prefs.customInkColors.state.collectAsState().value)
                    (noteDrawColors.map { it.first } + custom).distinct().forEach { c ->
                        Swatch(c, ds.color == c) { ds.color = c; ds.eraser = false }
                    }
                    // The "+" chip opens and closes the colour picker.
                    MonoChip("+", picking) { picking = !picking }
                    Gap()
                    MonoText("굵기", size = 12, color = t.muted)
                    // The range depends on the current ink, so switching tools rescales the
                    // slider. The value is shown with one decimal.
                    DrawSlider(ds.width, InkEdit.widthRange(ds.ink), ds::setWidth)
                    MonoText("%.1f".format(ds.width), size = 12, color = t.muted)
                }
                Gap()
                // The canvas reads shapeSnap at each hold while a stroke is being drawn.
                MonoChip("도형 보정", ds.shapeSnap) { ds.shapeSnap = !ds.shapeSnap }
                MonoButton("실행 취소", compact = true, enabled = ds.canUndo) { ds.undo() }
                MonoButton("다시 실행", compact = true, enabled = ds.canRedo) { ds.redo() }
                // "Clear all" is disabled while the drawing is empty. Undo and redo follow canUndo
                // and canRedo.
                MonoButton("모두 지우기", compact = true, enabled = !ds.drawing.isEmpty) { ds.clearAll() }
                // Closing the toolbar also hides the colour picker.
                MonoButton("도구 닫기", compact = true) { ds.toggleToolbar(); picking = false }
            }
            // The picker shows only while picking and not erasing. Adding saves the colour through
            // withCustomColor, which drops an equal entry, appends the colour and keeps the last
            // MAX. With [a,b,c] and MAX 3, adding b gives [a,c,b] and then adding d gives [c,b,d].
            // The colour is also selected and the picker closes.
            if (picking && !ds.eraser) ColorPicker(ds.color) { c ->
                prefs.customInkColors.value = withCustomColor(prefs.customInkColors.value, c)
                ds.color = c
                picking = false
            }
        }
        // A 1 dp divider under the toolbar, shown whether it is folded or open.
        Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
    }
}

/** HSV sliders over a preview, starting from [start]; 추가 hands the colour on. */
@Composable
private fun ColorPicker(start: Int, onAdd: (Int) -> Unit) {
    val t = mono()
    // The state has no key, so start is read only when the picker first appears, and later changes
    // to ds.color do not reset the sliders. The values are kept as a list so each slider can write
    // its own index.
    var hsv by remember { mutableStateOf(InkColors.toHsv(start).toList()) }
    // The colour is recomputed from the sliders on every composition. The preview dot and 추가 both
    // use it.
    val c = InkColors.fromHsv(hsv[0], hsv[1], hsv[2])
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp).background(Color(c), CircleShape).border(1.dp, t.line, CircleShape))
        // Slider i edits hsv[i], with hue from 0 to 360 and saturation and brightness from 0 to 1.
        listOf("색상" to 0f..360f, "채도" to 0f..1f, "밝기" to 0f..1f).forEachIndexed { i, (label, range) ->
            MonoText(label, size = 12, color = t.muted)
            // A new list is assigned rather than changing the old one in place, so the state
            // change is seen and the picker recomposes.
            DrawSlider(hsv[i], range, { v -> hsv = hsv.toMutableList().also { it[i] = v } }, 100.dp)
        }
        MonoButton("추가", primary = true, compact = true) { onAdd(c) }
    }
}

/** A colour dot; near-black shows in the text colour on a dark theme, as the ink does. */
@Composable
private fun Swatch(color: Int, selected: Boolean, onClick: () -> Unit) {
    val t = mono()
    // On a dark theme, near-black is swapped for the text colour, the same swap the ink makes.
    val shown = if (t.isDark && InkRenderer.isNearBlack(color)) t.text else Color(color)
    // The 2 dp ring stays transparent when unselected, so the swatch size never changes.
    // Everything after padding, including clickable, applies to the inner 18 dp dot.
    Box(
        Modifier.size(24.dp).border(2.dp, if (selected) t.accent else Color.Transparent, CircleShape).padding(3.dp)
            .background(shown, CircleShape).border(1.dp, t.line, CircleShape).clickable(onClick = onClick)
    )
}

/**
 * A thin vertical divider between groups of controls.
 */
@Composable
private fun Gap() = Box(Modifier.width(1.dp).height(18.dp).background(mono().line))

/** A plain slider: click or drag along the track. */
@Composable
private fun DrawSlider(value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit, width: Dp = 120.dp) {
    val t = mono()
    // pointerInput is keyed on Unit and never restarts. These updated states let it call the
    // current onChange and use the current range.
    val change by rememberUpdatedState(onChange)
    val r by rememberUpdatedState(range)
    // The filled fraction is clamped to 0..1. A value of 3 in 1..5 gives 0.5, putting the thumb at
    // the middle.
    val f = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
    Box(
        Modifier.size(width, 20.dp)
            .pointerInput(Unit) {
                // x is in px across the track and is clamped, so dragging past either end gives
                // the range's ends. On a 120 px track with range 0..360, x = 30 gives 90.
                fun set(x: Float) = change(r.start + (x / size.width).coerceIn(0f, 1f) * (r.endInclusive - r.start))
                awaitEachGesture {
                    // The press sets the value at once, then drag keeps updating it until release.
                    val d = awaitFirstDown()
                    set(d.position.x); d.consume()
                    drag(d.id) { set(it.position.x); it.consume() }
                }
            }
            .drawBehind {
                // The full track is drawn in the line colour, the filled part up to f in the
                // accent, and then the thumb.
                val y = size.height / 2
                val x = size.width * f
                drawLine(t.line, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
                drawLine(t.accent, Offset(0f, y), Offset(x, y), 2.dp.toPx())
                drawCircle(t.accent, 6.dp.toPx(), Offset(x, y))
            }
    )
}
