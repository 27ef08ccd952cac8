/*
 * Drives NoteExport the way the screens do, then opens the results with PDFBox and ZipFile to
 * check what they contain. The shared note has a Markdown heading, bold text, a tag, a two-column
 * table and one red zig-zag stroke, so every export path has text, a table and ink to carry. The
 * PDFs are read back for their text, page count, rendered pixels, font names and glyph matrices.
 * The font test changes a shared preference and restores it in finally.
 */
package com.syremex.noteplanner.export

import android.content.Context
import androidx.compose.ui.text.font.FontFamily
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.InkFormat
import com.syremex.noteplanner.ink.InkStroke
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.ui.NoteFont
import com.syremex.noteplanner.ui.NoteTypography
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/** Exports of the open note, the backup and the note font, through the calls the screens make. */
class NoteExportTest {
    private val ctx = Context(Files.createTempDirectory("np-export").toFile())
    /**
     * The forty points alternate between two heights and are drawn in an opaque red that the
     * render check looks for.
     */
    private val ink = InkDrawing(strokes = listOf(InkStroke(color = "#D03030FF",
        points = (0 until 40).flatMap { listOf(40f + it * 10, 100f + (it % 2) * 30, 4f) })))
    private val note = Note(
        title = "회의 노트",
        content = "## 회의 요약\n\n오늘 **계획**을 정했다 #회의\n\n| 이름 | 역할 |\n| --- | --- |\n| 김철수 | 디자인 |\n",
        strokes = InkFormat.encode(ink),
    )

    /**
     * Returns the extracted text paired with the page count.
     */
    private fun File.pdfText() = Loader.loadPDF(this).use { PDFTextStripper().getText(it) to it.numberOfPages }

    @Test
    fun `a note exports to PDF with its text, table and ink, to ink alone, and to Markdown`() {
        val (text, pages) = NoteExport.pdf(ctx, note, includeText = true).pdfText()
        // With text included the export runs to two pages; the ink-only export below has one.
        assertEquals(2, pages)
        // The bold markers are absent from the extracted text.
        assertTrue("회의 요약" in text && "오늘 계획을 정했다" in text)
        // A cell whose own text sets its column's width stays on one line.
        assertTrue("김철수" in text && "디자인" in text, text)

        val inkOnly = NoteExport.pdf(ctx, note, includeText = false)
        // The ink-only file is named after the note title with a suffix added.
        assertEquals("회의 노트 (손글씨).pdf", inkOnly.name)
        val (inkText, inkPages) = inkOnly.pdfText()
        assertEquals(1, inkPages)
        assertTrue(inkText.isBlank())
        val img = Loader.loadPDF(inkOnly).use { PDFRenderer(it).renderImage(0) }
        // The mask drops the alpha byte, so any pixel in the stroke's red counts.
        val red = (0 until img.width).any { x -> (0 until img.height).any { y -> img.getRGB(x, y) and 0xFFFFFF == 0xD03030 } }
        assertTrue(red)

        val md = NoteExport.markdown(ctx, note).readText()
        // The Markdown opens with front matter holding the quoted title and the tag taken from
        // #회의, and it keeps the table row as written.
        assertTrue(md.startsWith("---\ntitle: \"회의 노트\"") && "tags: [회의]" in md && "| 김철수 | 디자인 |" in md)
    }

    @Test
    fun `the backup zip holds daily notes, notes, ink images and the task list`() {
        val daily = Note(isDaily = true, content = "일기", date = Dates.ms(java.time.LocalDate.of(2025, 6, 10)))
        val data = AppData(notes = listOf(note, daily), tasks = listOf(TaskItem(title = "우유 사기")))
        val names = ZipFile(NoteExport.backup(ctx, data)).use { z ->
            z.entries().toList().associate { it.name.substringAfter('/') to z.getInputStream(it).readBytes() }
        }
        // The daily note is named by its date, the ink becomes a PNG named after its note, and the
        // tasks go into a single file.
        assertEquals(setOf("노트/회의 노트.md", "데일리/2025-06-10.md", "손글씨/회의 노트.png", "할 일.md"), names.keys)
        // The note's Markdown points to its ink image by a path relative to its own folder.
        assertTrue("handwriting: \"../손글씨/회의 노트.png\"" in String(names.getValue("노트/회의 노트.md")))
        assertTrue("- [ ] 우유 사기" in String(names.getValue("할 일.md")))
    }

    @Test
    fun `the chosen note font reaches the editor style and the PDF`() {
        val prefs = Prefs.get(ctx)
        try {
            prefs.noteFont.value = NoteFont.PEN.raw
            // Choosing the pen face moves the editor's body font away from the default.
            assertNotEquals(FontFamily.Default, NoteTypography.from(prefs).body.fontFamily)
            val fonts = Loader.loadPDF(NoteExport.pdf(ctx, note)).use { d ->
                d.getPage(0).resources.let { r -> r.fontNames.map { r.getFont(it).name } }
            }
            assertTrue(fonts.any { "NanumPen" in it }, fonts.toString())
            // The pen face has no bold file, so a heading is bolded by a second pass, which an
            // italic word must share with the first: every glyph of it is drawn slanted.
            val slants = mutableListOf<Float>()
            // A heading that gets its bold from a second pass, holding an italic word.
            Loader.loadPDF(NoteExport.pdf(ctx, note.copy(content = "# 제목 *기울임*"))).use { d ->
                object : PDFTextStripper() {
                    override fun writeString(text: String, positions: List<TextPosition>) {
                        positions.filter { it.unicode in "기울임" }.forEach { slants += it.textMatrix.shearX }
                    }
                }.apply { suppressDuplicateOverlappingText = false }.getText(d)
            }
            // Three glyphs drawn in two passes give six positions, and each one must have a
            // nonzero shear.
            assertTrue(slants.size == 6 && slants.all { it != 0f }, slants.toString())
        } finally {
            // Puts the default back so the shared preference does not affect other tests.
            prefs.noteFont.value = NoteFont.SYSTEM.raw
        }
    }
}
