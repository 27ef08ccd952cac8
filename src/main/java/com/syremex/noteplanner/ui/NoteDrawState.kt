/*
 * Holds one open note's ink drawing together with its pen settings and a snapshot-based undo/redo
 * history. Every edit swaps in a new InkDrawing and pushes the previous one onto the undo stack
 * through record(). Eraser drags work differently: beginErase must run before eraseAt calls and
 * endErase after them, so the whole drag becomes one undo step. Pen settings load once from the
 * optional memory string and are written back in full on every setter change.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.InkEdit
import com.syremex.noteplanner.ink.InkStroke

/** Live state of one open note's drawing: the model, the active tool, and
 *  its own undo/redo. */
@Stable
class NoteDrawState(
    initial: InkDrawing,
    /** Where this note's pen memory (tool, colour, widths, eraser, shape)
     *  lives; null keeps nothing. */
    private val memory: Prefs.StringPref? = null,
) {
    /**
     * Edits always assign a new drawing instance rather than mutating one, and endErase relies on
     * that identity to detect whether a drag changed anything.
     */
    var drawing by mutableStateOf(initial)
        private set

    // tool settings, seeded with defaults and then overwritten by restore();
    // public writes go through the setters below, which persist them
    private var inkState by mutableStateOf("pen") // "pen" | "pencil" | "marker"

    private var colorState by mutableIntStateOf(noteDrawColors[0].first)

    /**
     * Seeded from DrawToolMemory.widths, which setWidth and restore also write to, so a width set
     * here becomes the starting value for the next NoteDrawState created.
     */
    private val widths = mutableStateMapOf<String, Float>().apply { putAll(DrawToolMemory.widths) }

    var eraserSize by mutableFloatStateOf(DrawToolMemory.eraserSize)

    private var partialState by mutableStateOf(true) // partial vs whole-stroke eraser

    // whether shape snapping is on (default on)
    private var shapeState by mutableStateOf(true)

    /**
     * Kotlin runs initializers in textual order, so this block must stay after the tool-setting
     * properties above; otherwise their defaults would overwrite the restored values.
     */
    init {
        restore()
    }

    var eraser by mutableStateOf(false)

    var toolbarOpen by mutableStateOf(DrawToolMemory.toolbarOpen)

    var edits by mutableIntStateOf(0) // bumped on every committed change
        private set

    // observable undo/redo availability, kept in sync by refresh()
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    private val undoStack = ArrayList<InkDrawing>()
    private val redoStack = ArrayList<InkDrawing>()

    /** Drawing state captured at pen-down of the current eraser drag. */
    private var eraseStart: InkDrawing? = null

    var ink: String
        get() = inkState
        set(v) { inkState = v; saveMemory() }

    var color: Int
        get() = colorState
        set(v) { colorState = v; saveMemory() }

    /** Current width of the SELECTED pen (per-tool memory). */
    val width: Float
        get() = widths[ink] ?: InkEdit.baseWidth(ink, 1)

    fun setWidth(v: Float) {
        // The value is clamped to the current tool's range; a request above that range stores the
        // range's upper end instead.
        val c = v.coerceIn(InkEdit.widthRange(ink))
        widths[ink] = c
        DrawToolMemory.widths[ink] = c
        saveMemory()
    }

    fun setEraser(v: Float) {
        eraserSize = v.coerceIn(InkEdit.eraserRange)
        DrawToolMemory.eraserSize = eraserSize
        saveMemory()
    }

    var partialEraser: Boolean
        get() = partialState
        set(v) { partialState = v; saveMemory() }

    var shapeSnap: Boolean
        get() = shapeState
        set(v) { shapeState = v; saveMemory() }

    /** Apply this scope's remembered pen values (load). */
    private fun restore() {
        // A null memory or a blank string keeps all the defaults.
        val raw = memory?.value ?: return
        if (raw.isBlank()) return
        // A stored string such as "ink=pencil;pen=2.5" becomes {ink=pencil, pen=2.5}. Parts
        // without '=' are dropped, limit 2 keeps any later '=' inside the value, and toMap lets a
        // repeated key's last value win.
        val kv = raw.split(';').mapNotNull { part ->
            val p = part.split('=', limit = 2)
            if (p.size == 2) p[0] to p[1] else null
        }.toMap()
        kv["ink"]?.let { if (it == "pen" || it == "pencil" || it == "marker") inkState = it }
        // For example, "#1A2B3C" parses to 0x1A2B3C, and OR with 0xFF000000 forces full alpha.
        // Text that is not hex is ignored.
        kv["color"]?.removePrefix("#")?.toLongOrNull(16)?.let {
            colorState = (0xFF000000L or it).toInt()
        }
        for (k in listOf("pen", "pencil", "marker")) kv[k]?.toFloatOrNull()?.let {
            widths[k] = it.coerceIn(InkEdit.widthRange(k))
            DrawToolMemory.widths[k] = widths[k]!!
        }
        kv["eraser"]?.toFloatOrNull()?.let {
            eraserSize = it.coerceIn(InkEdit.eraserRange)
            DrawToolMemory.eraserSize = eraserSize
        }
        // Any value other than "stroke" selects partial erasing, and any shape value other than
        // "0" turns snapping on.
        kv["erase"]?.let { partialState = it != "stroke" }
        kv["shape"]?.let { shapeState = it != "0" }
    }

    /** Persist this scope's pen values (save). */
    private fun saveMemory() {
        val m = memory ?: return
        // The whole string is rebuilt on every save. The colour is masked to RGB, dropping alpha,
        // which restore adds back as opaque.
        val parts = mutableListOf(
            "ink=$ink",
            "color=#%06X".format(color and 0xFFFFFF),
            "eraser=$eraserSize",
            "erase=" + if (partialState) "part" else "stroke",
            "shape=" + if (shapeState) "1" else "0",
        )
        for (k in listOf("pen", "pencil", "marker")) widths[k]?.let { parts.add("$k=$it") }
        m.value = parts.joinToString(";")
    }

    fun toggleEraser() {
        eraser = !eraser
    }

    fun toggleToolbar() {
        toolbarOpen = !toolbarOpen
        DrawToolMemory.toolbarOpen = toolbarOpen
    }

    /** Push the pre-change drawing onto the undo stack (capped at 200), dropping redo. */
    private fun record(before: InkDrawing) {
        undoStack.add(before)
        // Past 200 entries, the oldest snapshot is discarded.
        if (undoStack.size > 200) undoStack.removeAt(0)
        redoStack.clear()
        refresh()
        edits++
    }

    // recompute the observable undo/redo availability after any change
    private fun refresh() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    // ---- drawing ops -------------------------------------------------------

    /** Append a freshly drawn stroke (one pen-down..up). */
    fun addStroke(stroke: InkStroke) {
        // An empty stroke leaves the drawing unchanged and records no undo entry.
        if (stroke.count == 0) return
        val before = drawing
        drawing = drawing.copy(strokes = drawing.strokes + stroke)
        record(before)
    }

    /** Eraser gesture begin/end bracket a drag so it undoes as one step. */
    fun beginErase() {
        eraseStart = drawing
    }

    /** Eraser pass at a point with radius [r]. Partial mode splits hit
     *  strokes; object mode deletes hit strokes whole. The undo entry is
     *  recorded on [endErase]. */
    fun eraseAt(x: Float, y: Float, r: Float) {
        // erasePart returns null for a stroke it leaves untouched. The changed flag keeps the same
        // drawing instance when nothing was hit.
        if (partialState) {
            var changed = false
            val next = ArrayList<InkStroke>(drawing.strokes.size)
            for (s in drawing.strokes) {
                val parts = InkEdit.erasePart(s, x, y, r)
                if (parts == null) next.add(s) else { next.addAll(parts); changed = true }
            }
            if (changed) drawing = drawing.copy(strokes = next)
        } else {
            val kept = drawing.strokes.filterNot { InkEdit.hits(it, x, y, r) }
            // A new drawing is assigned only if at least one stroke was removed, which keeps
            // identity stable for endErase.
            if (kept.size != drawing.strokes.size) drawing = drawing.copy(strokes = kept)
        }
    }

    /** End of an eraser drag: record pre-state as a single undo step. */
    fun endErase() {
        val start = eraseStart ?: return
        eraseStart = null
        // The reference comparison means a drag that erased nothing leaves no undo step and does
        // not clear redo.
        if (start !== drawing) record(start)
    }

    fun clearAll() {
        // Clearing an already empty drawing records nothing.
        if (drawing.isEmpty) return
        val before = drawing
        drawing = InkDrawing()
        record(before)
    }

    fun undo() {
        val prev = undoStack.removeLastOrNull() ?: return
        // The current drawing moves to redo, and redo is not cleared here. Only record() clears it
        // when a new edit arrives.
        redoStack.add(drawing)
        drawing = prev
        refresh()
        edits++
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.add(drawing)
        drawing = next
        refresh()
        edits++
    }

    /** Replace the drawing wholesale without an undo entry. */
    fun replace(next: InkDrawing) {
        // This also empties both stacks but leaves edits unchanged, unlike every other change to
        // the drawing.
        drawing = next
        undoStack.clear(); redoStack.clear()
        refresh()
    }
}
