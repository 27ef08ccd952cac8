/*
 * Tests NoteDrawState, the stroke helpers and the page layout through the calls the draw pane and
 * canvas make, building strokes with a LiveStroke the way mouse input does. Edits go into the
 * state's drawing, which has its own undo and redo. Saving passes the drawing to the store through
 * withInk, and reloading parses the note's strokes again. The page tests stack page images
 * vertically, use tops to find where each page starts, and check that each stroke is assigned to
 * the page it falls on.
 */
package com.syremex.noteplanner.ink

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.export.NoteExport
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.ui.DRAW_MARGIN
import com.syremex.noteplanner.ui.InkColors
import com.syremex.noteplanner.ui.LiveStroke
import com.syremex.noteplanner.ui.NoteDrawState
import com.syremex.noteplanner.ui.noteDrawColors
import com.syremex.noteplanner.ui.noteDrawHeight
import com.syremex.noteplanner.ui.withCustomColor
import com.syremex.noteplanner.ui.withInk
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The draw pane's jobs, through the calls NoteDrawPane and NoteDrawCanvas make. */
class NoteDrawTest {
    /** A mouse stroke as the canvas records it: pressure 0.5, the tool's width, then take(). */
    private fun mouse(ds: NoteDrawState, vararg xy: Float): InkStroke {
        val live = LiveStroke()
        // The live stroke takes the state's current tool and colour when it starts.
        live.start(ds.ink, ds.color, 0)
        // xy holds x, y pairs, and each point's width comes from the tool's width at pressure 0.5.
        for (i in xy.indices step 2) live.add(xy[i], xy[i + 1], InkEdit.pressureWidth(ds.ink, ds.width, 0.5f))
        return live.take()!!
    }

    /**
     * Eleven points from x 0 to 100, all at height y.
     */
    private fun line(ds: NoteDrawState, y: Float) = mouse(ds, *(0..10).flatMap { listOf(it * 10f, y) }.toFloatArray())

    @Test
    fun `drawing - a mouse stroke keeps the tool, colour and width, and undoes as one step`() {
        val ds = NoteDrawState(InkDrawing())
        ds.ink = InkStroke.PENCIL
        ds.setWidth(3f)
        ds.color = noteDrawColors[2].first
        ds.addStroke(mouse(ds, 10f, 10f, 50f, 20f, 90f, 10f))
        val s = ds.drawing.strokes.single()
        assertEquals(InkStroke.PENCIL, s.ink)
        assertEquals(noteDrawColors[2].first, InkFormat.argb(s.color))
        // Points are stored as x, y, width triples, and at pressure 0.5 the pencil keeps its set
        // width of 3.
        assertTrue(s.points.chunked(3).all { it[2] == 3f })
        ds.undo()
        // A single undo removes the whole stroke and makes redo available.
        assertTrue(ds.drawing.isEmpty && ds.canRedo)
        ds.redo()
        assertEquals(listOf(s), ds.drawing.strokes)
    }

    @Test
    fun `saving - every edit lands in strokes, survives a restart, and an empty drawing saves null`() {
        val file = File(Files.createTempDirectory("np-ink").toFile(), "noteplanner.json")
        val store = AppStore(file)
        val note = Note(title = "손글씨")
        store.upsertNote(note)
        // A note without strokes parses to null, hence the fallback to an empty drawing.
        val ds = NoteDrawState(InkFormat.parse(note.strokes) ?: InkDrawing())
        ds.addStroke(line(ds, 40f))
        store.editNote(note.uid) { withInk(it, ds.drawing) }
        // saveNow writes the file, so a second AppStore opened on it sees the edit.
        store.saveNow()

        val back = AppStore(file).current.note(note.uid)!!
        val again = NoteDrawState(InkFormat.parse(back.strokes) ?: InkDrawing())
        assertEquals(ds.drawing.strokes.single().points, again.drawing.strokes.single().points)
        assertNotNull(NoteExport.inkOf(back)) // the list's thumbnail
        assertTrue(back.updatedAt >= note.updatedAt)

        again.clearAll()
        store.editNote(note.uid) { withInk(it, again.drawing) }
        // Clearing all the ink stores null rather than an empty drawing.
        assertNull(store.current.note(note.uid)!!.strokes)
        assertNull(NoteExport.inkOf(store.current.note(note.uid)!!))
    }

    @Test
    fun `tools - both erasers undo per drag, a held rectangle snaps square, custom colours stay within MAX`() {
        val ds = NoteDrawState(InkDrawing())
        ds.addStroke(line(ds, 10f))
        ds.addStroke(line(ds, 50f))
        ds.setEraser(10f)
        ds.partialEraser = true
        // The partial eraser cuts a gap near x 50 in the line at y 10 and splits it in two, which
        // leaves three strokes.
        ds.beginErase(); ds.eraseAt(50f, 10f, ds.eraserSize / 2); ds.eraseAt(52f, 10f, ds.eraserSize / 2); ds.endErase()
        assertEquals(3, ds.drawing.strokes.size)
        // Both eraseAt calls of the one drag are undone as a single step.
        ds.undo()
        assertEquals(2, ds.drawing.strokes.size)
        ds.partialEraser = false
        // The whole-stroke eraser removes the line at y 50, leaving only the stroke whose first y
        // is 10.
        ds.beginErase(); ds.eraseAt(50f, 50f, ds.eraserSize / 2); ds.endErase()
        assertEquals(listOf(10f), ds.drawing.strokes.map { it.points[1] })
        ds.setEraser(1000f)
        // A size above the allowed range is clamped to its upper end.
        assertEquals(InkEdit.eraserRange.endInclusive, ds.eraserSize)

        // A wobbly rectangle, as snapLive hands it to ShapeSnap after the hold.
        val wobble = floatArrayOf(0f, 2f, -2f, 1f)
        // The four sides of a 150 by 90 rectangle from (100, 100), with each point shifted by up
        // to 2.
        val pts = (0..10).flatMap { listOf(100f + it * 15, 100f + wobble[it % 4]) } +
            (1..6).flatMap { listOf(250f + wobble[it % 4], 100f + it * 15) } +
            (1..10).flatMap { listOf(250f - it * 15, 190f + wobble[it % 4]) } +
            (1..6).flatMap { listOf(100f + wobble[it % 4], 190f - it * 15) }
        val snapped = ShapeSnap.snapped(mouse(ds, *pts.toFloatArray()))!!
        val xs = snapped.points.chunked(3).map { it[0] }
        val ys = snapped.points.chunked(3).map { it[1] }
        // After snapping, every point lies on an edge of the bounding box.
        assertTrue(snapped.points.chunked(3).all { (x, y) -> x == xs.min() || x == xs.max() || y == ys.min() || y == ys.max() })

        var raw = ""
        // Adds MAX + 2 distinct colours, more than the list keeps.
        repeat(InkColors.MAX + 2) { raw = withCustomColor(raw, (0xFF000000 + it * 0x10101).toInt()) }
        raw = withCustomColor(raw, (0xFF000000 + 5 * 0x10101).toInt())
        val kept = InkColors.parse(raw)
        assertEquals(InkColors.MAX, kept.size)
        // The list stays at MAX entries, and the colour added again moves to the end.
        assertEquals((0xFF000000 + 5 * 0x10101).toInt(), kept.last())
    }

    @Test
    fun `pages - ink on the second page stays with it and the canvas covers pages and ink`() {
        val jpeg = byteArrayOf(1, 2, 3)
        val img = Base64.getEncoder().encodeToString(jpeg)
        // Two pages, 600 by 848 and 600 by 400, sharing one image.
        val note = Note(pages = NotePages.encode(listOf(NotePage(600f, 848f, img), NotePage(600f, 400f, img))))
        val pages = NotePages.parse(note.pages)
        val tops = NotePages.tops(pages)
        val ds = NoteDrawState(InkDrawing())
        // This stroke sits 50 units below the top of the second page.
        ds.addStroke(mouse(ds, 100f, tops[1] + 50, 200f, tops[1] + 60))
        assertEquals(0, NotePages.strokesOn(ds.drawing, pages, 0).strokes.size)
        assertEquals(1, NotePages.strokesOn(ds.drawing, pages, 1).strokes.size)
        // The canvas height is the bottom of the last page plus DRAW_MARGIN.
        assertEquals(tops[1] + 400f + DRAW_MARGIN, noteDrawHeight(pages, ds.drawing))
        assertContentEquals(jpeg, NotePages.imageBytes(pages[1]))
        // Ink far below the last page makes the canvas grow past that ink.
        ds.addStroke(mouse(ds, 10f, 2000f, 30f, 2000f))
        assertTrue(noteDrawHeight(pages, ds.drawing) > 2000f + DRAW_MARGIN)
    }
}
