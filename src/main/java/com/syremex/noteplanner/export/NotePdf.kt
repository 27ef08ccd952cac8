/*
 * Renders a note into a PDF in up to three stages, each starting on fresh pages: typed Markdown as
 * selectable text, background page images with their ink, and any remaining handwriting as raster
 * slices. Markdown is first turned into a flat list of items (text blocks, tables, rules). Each
 * block's styled runs are then split into measured pieces bound to a font face, wrapped greedily
 * to the content width, and drawn. A single Writer owns the current content stream and a
 * top-origin y cursor, and fonts are loaded once per export and shared by every layout step. The
 * Writer must open a page before drawing and must be closed before the document is saved.
 */
package com.syremex.noteplanner.export

import android.content.Context
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.NotePage
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.logic.TableFormat
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.ui.NoteFont
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.apache.fontbox.ttf.TTFParser
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.io.RandomAccessReadBufferedFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.util.Matrix

/**
 * Export a note as a PDF with text-selectable typed content.
 *
 * Three source layers, each on its own pages:
 *  1. **content** – the Markdown text, laid out as native PDF text and inline-parsed like the
 *     preview (`**bold**`, `*italic*`, `` `code` ``, `[[links]]`, `~~strike~~`, `==mark==`, `#tags`).
 *  2. **background pages** – page images (JPEG) with the ink drawn on them.
 *  3. **ink** – the remaining handwriting, rasterized as PNG slices.
 *
 * Layout is built as a flat list of width-measurable [Piece]s that wrap onto lines — this is
 * what makes Korean (no spaces) and mixed scripts flow correctly. Body text uses embedded CJK
 * TrueType fonts so Korean/CJK render and stay text-selectable.
 */
object NotePdf {

    /**
     * PDF user-space points; with 48pt margins the content box is 499 × 746.
     */
    private const val PAGE_W = 595f          // A4 width
    private const val PAGE_H = 842f          // A4 height
    private const val MARGIN = 48f
    private const val CONTENT_W = PAGE_W - MARGIN * 2
    private const val CONTENT_H = PAGE_H - MARGIN * 2

    /**
     * RGB components in 0..1, passed straight to setNonStrokingColor or setStrokingColor.
     */
    private val TEXT = floatArrayOf(0.067f, 0.067f, 0.067f)     // near-black
    private val MUTED = floatArrayOf(0.467f, 0.467f, 0.467f)
    private val LINK = floatArrayOf(0.12f, 0.45f, 0.3f)         // link accent
    private val CODE_BG = floatArrayOf(0.94f, 0.94f, 0.94f)
    private val MARK_BG = floatArrayOf(1f, 0.953f, 0.69f)       // soft highlighter yellow
    private val RULE = floatArrayOf(0.85f, 0.85f, 0.85f)

    // Line-level Markdown patterns, applied per line.
    private val codeFence = Regex("^\\s*```")
    /**
     * These patterns are tried with matchEntire in items(), and the order of the branches there
     * decides which one wins when several match; group 1 of this one is the run of hashes that
     * picks the level.
     */
    private val heading = Regex("^(#{1,6})\\s+(.*)$")
    /**
     * Group 1 is the leading indentation, group 2 the box state (a space means open), group 3 the
     * item text.
     */
    private val check = Regex("^(\\s*)[-*]\\s+\\[([ xX])]\\s+(.*)$")
    private val bullet = Regex("^(\\s*)[-*+]\\s+(.*)$")
    /**
     * Accepts both "1." and "1)"; the label is always re-emitted with a dot.
     */
    private val numbered = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")
    /**
     * Only a '>' in the first column counts, and one level is stripped.
     */
    private val quote = Regex("^>\\s?(.*)$")
    private val rule = Regex("^\\s*(-{3,}|\\*{3,}|_{3,})\\s*$")

    // Inline tokens in precedence order (bold first, then italic; code protects its contents).
    private val inlineToken = Regex(
        "\\*\\*(.+?)\\*\\*" +                    // 1 bold
            "|(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?!\\*)" + // 2 italic
            "|`([^`]+)`" +                       // 3 code
            "|\\[\\[([^\\]]+)]]" +               // 4 link
            "|(?<![\\w#])#([\\p{L}\\p{N}_/-]+)" + // 5 tag
            "|~~([^~\\n]+)~~" +                  // 6 strike
            "|==([^=\\n]+)=="                    // 7 highlight
    )

    /**
     * Write [note] as a PDF to [file].
     *  - [includeText]: include the typed Markdown text (otherwise ink/pages only).
     *  - Background pages are embedded as JPEG images and handwriting as PNG images.
     */
    fun write(context: Context, note: Note, includeText: Boolean, file: File) {
        // use() closes the document even if layout or saving throws; the fonts loaded below are
        // embedded into this document.
        PDDocument().use { doc ->
            doc.documentInformation.title = BackupFormat.displayTitle(note)
            doc.documentInformation.creator = "NotePlanner"
            // Fonts are embedded into this particular document, so they are loaded for each
            // export.
            val fonts = Fonts.load(doc, NoteFont.of(Prefs.get(context).noteFont.value))
            val writer = Writer(doc, fonts)
            // note() opens its own first page, and the later stages also start new pages, so the
            // layers never share a page.
            if (includeText) writer.note(note)

            // Typed content first, then background pages, then the remaining ink.
            val ink = NoteExport.inkOf(note)
            val bg = NotePages.parse(note.pages)
            if (bg.isNotEmpty()) {
                // An empty drawing still lets the page images render, just without ink.
                writer.backgroundPages(bg, ink ?: InkDrawing())
            }
            // Without backgrounds the whole drawing gets its own pages; otherwise only the
            // strokes below the background pages do.
            val remainingInk: InkDrawing? = when {
                // With no background pages the whole drawing, possibly null, goes to ink();
                // otherwise only non-empty strokes below the pages do.
                bg.isEmpty() -> ink
                else -> ink?.let { NotePages.strokesBelow(it, bg) }?.takeIf { !it.isEmpty }
            }
            if (remainingInk != null) writer.ink(remainingInk)

            // Ensures the saved file has at least one page when every stage produced nothing, for
            // example with includeText false and no ink.
            if (doc.numberOfPages == 0) doc.addPage(PDPage(PDRectangle.A4)) // empty note
            // The last content stream is closed before saving so its drawing operators are written
            // to the page.
            writer.close()
            doc.save(file)
        }
    }

    // ------------------------------------------------------------------ fonts

    /**
     * CJK-capable TrueType faces (regular + bold per family), with one fallback list per font
     * choice. Files missing on the host are skipped; a role with no loadable face draws nothing.
     * Each glyph picks the first face in its role's list that actually contains it, so Korean
     * renders in whichever face holds it.
     */
    private class Fonts(
        val body: List<Face>,
        val bold: List<Face>,
        val mono: List<Face>,
        /** Size multiplier so the handwriting script reads at a usable size. */
        val bodyScale: Float,
        /** Faces with a real bold companion; synthetic (stroked) bold is skipped for these since
         *  it would render double. Fallback faces are regular, so they keep the stroke. */
        val realBold: Set<Face>,
    ) {
        /**
         * Pairs an embedded font with its parsed TrueType data so glyph coverage can be queried
         * per code point.
         */
        class Face(val font: PDType0Font, private val ttf: TrueTypeFont) {
            /**
             * If reading the Unicode cmap fails, cmap is null and has() returns false for every
             * code point, so this face is never picked.
             */
            private val cmap = runCatching { ttf.unicodeCmapLookup }.getOrNull()
            /**
             * Glyph id 0 is the TrueType missing glyph, so a zero lookup means the face lacks the
             * character.
             */
            fun has(cp: Int): Boolean = cmap != null && cmap.getGlyphId(cp) != 0
        }

        companion object {
            /**
             * Falls back to a fixed directory when WINDIR is unset; on hosts without it the path
             * simply holds no files.
             */
            private val windowsFonts = File(System.getenv("WINDIR") ?: "C:\\Windows", "Fonts")

            /** Existing files named [names] across the platform font directories. */
            private fun system(vararg names: String): List<File> = names
                .flatMap { name ->
                    listOf(
                        File(windowsFonts, name),
                        File("/System/Library/Fonts/Supplemental", name),
                        File("/Library/Fonts", name),
                    )
                }.filter { it.isFile }

            /** Load the chosen [NoteFont] with fallbacks (per-glyph coverage fills in Korean
             *  from whichever loaded face has it). */
            fun load(doc: PDDocument, choice: NoteFont): Fonts {
                // Keyed by file path or "res:" name. Failures are stored as null so a bad file is
                // parsed only once, and one file always yields the same Face instance, which
                // distinct() and the realBold membership checks rely on.
                val cache = HashMap<String, Face?>()
                // System faces + the bundled CJK set serve as the coverage-fallback backbone.
                val sans = loadFile(cache, doc, system("malgun.ttf", "AppleGothic.ttf", "Arial Unicode.ttf"))
                val sansBoldSys = loadFile(cache, doc, system("malgunbd.ttf"))
                // Without a separate bold file the regular face stands in; it is then absent from
                // realBold and gets synthetic bold.
                val sansBold = sansBoldSys ?: sans
                val myeongjo = loadBundled(cache, doc, "nanum_myeongjo_regular.ttf")
                val myeongjoBold = loadBundled(cache, doc, "nanum_myeongjo_bold.ttf")
                val pen = loadBundled(cache, doc, "nanum_pen_script.ttf")
                val mono = loadFile(cache, doc, system("consola.ttf", "Courier New.ttf"))
                val monoBoldSys = loadFile(cache, doc, system("consolab.ttf", "Courier New Bold.ttf"))
                val monoBold = monoBoldSys ?: mono
                val symbols = loadFile(cache, doc, system("seguisym.ttf", "Arial Unicode.ttf"))

                // Fallback faces follow the chosen face in every chain; listOfNotNull drops any
                // face that failed to load.
                val fallback = listOfNotNull(sans, myeongjo, symbols)
                val fallbackBold = listOfNotNull(sansBold, myeongjoBold, symbols)
                val bodyChain: List<Face>
                val boldChain: List<Face>
                when (choice) {
                    NoteFont.MYEONGJO -> {
                        bodyChain = listOfNotNull(myeongjo); boldChain = listOfNotNull(myeongjoBold)
                    }
                    // The pen script has no bold file, so bold text reuses it and is thickened
                    // synthetically because it is not in realBold.
                    NoteFont.PEN -> { bodyChain = listOfNotNull(pen); boldChain = listOfNotNull(pen) }
                    NoteFont.MONO -> {
                        bodyChain = listOfNotNull(mono); boldChain = listOfNotNull(monoBold)
                    }
                    // SYSTEM leaves only the fallback chain, so the first loadable sans face
                    // leads.
                    NoteFont.SYSTEM -> { bodyChain = emptyList(); boldChain = emptyList() }
                }
                // distinct() removes repeats, such as the same cached face reached through two
                // file names or shared by a chosen chain and the fallbacks.
                return Fonts(
                    body = (bodyChain + fallback).distinct(),
                    bold = (boldChain + fallbackBold).distinct(),
                    // Code stays monospace (Latin) but still falls back for Korean.
                    mono = (listOfNotNull(mono) + fallback).distinct(),
                    bodyScale = if (choice == NoteFont.PEN) 1.2727273f else 1f,
                    realBold = setOfNotNull(sansBoldSys, myeongjoBold, monoBoldSys),
                )
            }

            /** Register a parsed [ttf] with [doc] (subsetting to only used glyphs). */
            private fun faceOf(doc: PDDocument, ttf: TrueTypeFont): Face =
                Face(PDType0Font.load(doc, ttf, true), ttf)

            /**
             * Returns the first candidate that parses and embeds, or null when none do or the list
             * is empty.
             */
            private fun loadFile(
                cache: HashMap<String, Face?>, doc: PDDocument, candidates: List<File>,
            ): Face? {
                for (f in candidates) {
                    val face = cache.getOrPut(f.path) {
                        // Any parse or embedding failure becomes null instead of aborting the
                        // export.
                        runCatching { faceOf(doc, TTFParser().parse(RandomAccessReadBufferedFile(f))) }.getOrNull()
                    }
                    if (face != null) return face
                }
                return null
            }

            /** Load a font bundled as a classpath resource (`fonts/<name>`). */
            private fun loadBundled(
                cache: HashMap<String, Face?>, doc: PDDocument, name: String,
            ): Face? = cache.getOrPut("res:$name") {
                // A missing resource makes getResourceAsStream return null; the !! then throws
                // inside runCatching, and the face becomes null.
                runCatching {
                    val bytes = NotePdf::class.java.classLoader
                        .getResourceAsStream("fonts/$name")!!.use { it.readBytes() }
                    faceOf(doc, TTFParser().parse(RandomAccessReadBuffer(bytes)))
                }.getOrNull()
            }
        }
    }

    // ------------------------------------------------------------------ layout model

    private data class Style(
        val size: Float,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val mono: Boolean = false,
        val strike: Boolean = false,
        val color: FloatArray = TEXT,
        val background: FloatArray? = null,
    )

    private data class Run(val text: String, val style: Style)

    /**
     * Drawn in the left gutter, on the first line of a block only.
     */
    private sealed interface Marker {
        data class Check(val done: Boolean) : Marker
        data class Label(val text: String) : Marker   // bullet or "N."
        data object Quote : Marker
    }

    /** One wrapped paragraph-like block. */
    private class Block(
        val runs: List<Run>,
        val size: Float,
        val indent: Float = 0f,
        val marker: Marker? = null,
        val before: Float = 0f,      // space above
        val lineHeight: Float = 1.35f,
        val background: FloatArray? = null, // code block fill
    )

    /** Parse inline Markdown within [base] style into styled runs. */
    private fun inline(text: String, base: Style): List<Run> {
        val out = ArrayList<Run>()
        var pos = 0
        /**
         * findAll yields non-overlapping matches from left to right; at any one position the first
         * matching alternative wins, so ** is tried as bold before * as italic.
         */
        for (m in inlineToken.findAll(text)) {
            // Plain text between tokens keeps the base style.
            if (m.range.first > pos) out.add(Run(text.substring(pos, m.range.first), base))
            // Groups that did not take part are empty strings, and every alternative needs at
            // least one character, so the first non-empty group identifies the token.
            val g = m.groupValues
            out.add(
                when {
                    g[1].isNotEmpty() -> Run(g[1], base.copy(bold = true))
                    g[2].isNotEmpty() -> Run(g[2], base.copy(italic = true))
                    // Code is shrunk to 92% and shaded; its content is never parsed again because
                    // this match already consumed it.
                    g[3].isNotEmpty() -> Run(g[3], base.copy(mono = true, size = base.size * 0.92f, background = CODE_BG))
                    g[4].isNotEmpty() -> Run(g[4], base.copy(color = LINK))
                    // The tag group excludes the '#', so it is put back for display.
                    g[5].isNotEmpty() -> Run("#" + g[5], base.copy(color = MUTED))
                    g[6].isNotEmpty() -> Run(g[6], base.copy(strike = true, color = MUTED))
                    else -> Run(g[7], base.copy(background = MARK_BG))
                },
            )
            // Example: "a **b** c" yields the runs "a ", bold "b" and " c".
            pos = m.range.last + 1
        }
        /**
         * Trailing plain text after the last token, or the whole string when nothing matched.
         */
        if (pos < text.length) out.add(Run(text.substring(pos), base))
        return out
    }

    /** A laid-out item: a text block or a pipe table (rendered with borders). */
    private sealed interface Item {
        class Text(val block: Block) : Item
        class Table(val rows: List<List<String>>) : Item  // cells as raw inline-markdown text
        /**
         * A horizontal line across the full content width.
         */
        data object Rule : Item
    }

    /** Build the item list from the note's markdown. */
    private fun items(note: Note, body: Float): List<Item> {
        val out = ArrayList<Item>()
        val base = Style(body)

        // Title in 22pt bold, then the date in 10pt muted monospace, before the body.
        out.add(Item.Text(Block(inline(BackupFormat.displayTitle(note), Style(22f, bold = true)), 22f, lineHeight = 1.25f)))
        out.add(Item.Text(Block(listOf(Run(BackupFormat.date(note.date), Style(10f, color = MUTED, mono = true))), 10f, before = 2f)))
        // A single space run gives one empty line of body height as a gap before the content.
        out.add(Item.Text(Block(listOf(Run(" ", base)), body)))

        // trimEnd drops trailing blank lines; the same trimmed string goes to TableFormat, so both
        // share line indices.
        val content = note.content.trimEnd()
        val lines = content.split("\n")
        // Table regions by starting line; skip the rows of the previous region.
        val tables = TableFormat.findTables(content).associateBy { it.startLine }
        var skipUntil = -1
        var inCode = false
        for ((i, raw) in lines.withIndex()) {
            // Lines inside a table that was already emitted are consumed by that table.
            if (i <= skipUntil) continue
            // Table detection is switched off inside a fenced code block.
            val table = if (!inCode) tables[i] else null
            if (table != null) {
                skipUntil = table.endLine
                out.add(Item.Table(table.rows))
                continue
            }
            // Fence lines only toggle code mode and are never drawn.
            if (codeFence.containsMatchIn(raw)) { inCode = !inCode; continue }
            if (inCode) {
                // Each code line becomes its own shaded block; empty lines become a space so the
                // shading still gets a row.
                out.add(Item.Text(Block(listOf(Run(raw.ifEmpty { " " }, Style(body * 0.9f, mono = true))), body * 0.9f, background = CODE_BG, lineHeight = 1.3f)))
                continue
            }
            out.add(
                when {
                    // Order matters: the checklist branch comes before the bullet branch because
                    // "- [x] a" also matches the bullet pattern.
                    heading.matchEntire(raw) != null -> {
                        val m = heading.matchEntire(raw)!!
                        val sizes = floatArrayOf(18f, 15f, 13f) // h1,h2,h3 relative
                        // Levels beyond 3 use 13. Example: "## A" with body 11 gives 15 × 1.0 =
                        // 15pt with 7.5pt above; with body 14 the factor caps at 1.2, giving 18pt.
                        val size = sizes.getOrElse(m.groupValues[1].length - 1) { 13f } * (body / 11f).coerceAtMost(1.2f)
                        Item.Text(Block(inline(m.groupValues[2], Style(size, bold = true)), size, before = size * 0.5f, lineHeight = 1.3f))
                    }
                    check.matchEntire(raw) != null -> {
                        val m = check.matchEntire(raw)!!
                        // Any non-blank state ("x" or "X") counts as done; done items are muted
                        // and struck through.
                        val done = m.groupValues[2].isNotBlank()
                        Item.Text(Block(inline(m.groupValues[3], if (done) base.copy(strike = true, color = MUTED) else base), body, indentOf(m.groupValues[1]), Marker.Check(done)))
                    }
                    // A line that also matches the rule pattern is left for the Item.Rule branch
                    // below.
                    bullet.matchEntire(raw) != null && rule.matchEntire(raw) == null ->
                        bullet.matchEntire(raw)!!.let { m -> Item.Text(Block(inline(m.groupValues[2], base), body, indentOf(m.groupValues[1]), Marker.Label("•"))) }
                    numbered.matchEntire(raw) != null -> {
                        val m = numbered.matchEntire(raw)!!
                        // Example: "  3) Buy" gives a 14pt indent and the label "3.".
                        Item.Text(Block(inline(m.groupValues[3], base), body, indentOf(m.groupValues[1]), Marker.Label(m.groupValues[2] + ".")))
                    }
                    quote.matchEntire(raw) != null ->
                        quote.matchEntire(raw)!!.let { m -> Item.Text(Block(inline(m.groupValues[1], base.copy(color = MUTED)), body, marker = Marker.Quote)) }
                    rule.matchEntire(raw) != null -> Item.Rule
                    else -> Item.Text(Block(inline(raw.ifEmpty { " " }, base), body))
                },
            )
        }
        return out
    }

    /**
     * Two spaces make one 14pt level, so four spaces give 2 × 14 = 28pt; an odd space rounds down.
     */
    private fun indentOf(spaces: String): Float = (spaces.length / 2) * 14f

    // ------------------------------------------------------------------ layout engine

    /** A measured text fragment in one face, used for both wrapping and drawing. */
    private class Piece(val text: String, val style: Style, val face: Fonts.Face, val width: Float, val space: Boolean)

    /** Stateful page writer: places blocks top-down and breaks to new pages automatically. */
    private class Writer(private val doc: PDDocument, private val fonts: Fonts) {
        /**
         * Null until the first page is opened and again after close(); every drawing path goes
         * through ensure() or newPage() first.
         */
        private var cs: PDPageContentStream? = null
        /**
         * y grows downward from the top margin, and drawing converts it to PDF's bottom origin as
         * PAGE_H - y.
         */
        private var y = 0f   // top-origin cursor in page coordinates

        private fun newPage() {
            // The previous page's stream is closed before the next page is added.
            cs?.close()
            val page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            cs = PDPageContentStream(doc, page)
            y = MARGIN
        }

        private fun ensure(height: Float) {
            // Starts a page when none is open or when the next height would cross the bottom
            // margin.
            if (cs == null || y + height > PAGE_H - MARGIN) newPage()
        }

        fun close() { cs?.close(); cs = null }

        /** The face list for a style: mono, bold or body. */
        private fun facesFor(style: Style): List<Fonts.Face> = when {
            // Mono is checked before bold, so bold code uses the mono chain and gets synthetic
            // bold unless a real mono bold loaded.
            style.mono -> fonts.mono
            style.bold -> fonts.bold
            else -> fonts.body
        }

        /** Segment [runs] into Latin tokens (split at spaces) and per-CJK-character
         *  pieces, each resolved to a face that contains its glyph — so Korean wraps
         *  character-by-character and renders even in mixed strings. */
        private fun pieces(runs: List<Run>): List<Piece> {
            val out = ArrayList<Piece>()
            for (run in runs) {
                val faces = facesFor(run.style)
                // A role with no loadable face drops the whole run.
                if (faces.isEmpty()) continue
                var sb = StringBuilder()
                var curFace: Fonts.Face? = null
                var curKind = -1 // 0 = space, 1 = latin token, 2 = cjk(single)
                fun flush() {
                    if (sb.isNotEmpty() && curFace != null) {
                        // PDFBox widths are in 1/1000 em, so width = units / 1000 × size; a
                        // measuring failure counts as zero width.
                        val w = runCatching { curFace!!.font.getStringWidth(sb.toString()) / 1000f * run.style.size }
                            .getOrDefault(0f)
                        out.add(Piece(sb.toString(), run.style, curFace!!, w, space = curKind == 0))
                    }
                    sb = StringBuilder()
                }
                // Tabs become single spaces, so they measure and wrap like spaces.
                val text = run.text.replace('\t', ' ')
                var i = 0
                while (i < text.length) {
                    val cp = text.codePointAt(i)
                    val clen = Character.charCount(cp)
                    // The first face in the chain that has the glyph wins, so the chosen font
                    // leads and fallbacks fill the gaps.
                    val face = faces.firstOrNull { it.has(cp) }
                    if (face == null) { i += clen; continue } // no face has it — skip invisibly
                    val isSpace = Character.isWhitespace(cp)
                    val kind = when {
                        isSpace -> 0
                        Character.isIdeographic(cp) || Character.UnicodeScript.of(cp) ==
                            Character.UnicodeScript.HANGUL -> 2
                        else -> 1
                    }
                    // Flush on font change, kind change, or (per-character kind) any CJK glyph.
                    if (face !== curFace || kind != curKind || kind == 2) flush()
                    // Example: "한국 ab" becomes the pieces "한", "국", " " and "ab", so wrapping can
                    // break between any two Hangul characters.
                    curFace = face
                    curKind = kind
                    sb.appendCodePoint(cp)
                    i += clen
                }
                flush()
            }
            return out
        }

        /** Greedy wrap of [pieces] into lines no wider than [width]; spaces may be dropped. */
        private fun lines(pieces: List<Piece>, width: Float): List<List<Piece>> {
            // Starts with one empty line, so even empty input yields a single empty line.
            val lines = mutableListOf(mutableListOf<Piece>())
            var x = 0f
            fun nl() { lines.add(mutableListOf()); x = 0f }
            for (p in pieces) {
                // Spaces at the start of a wrapped line are dropped; on the first line they are
                // kept.
                if (p.space && x == 0f && lines.size > 1) continue // no leading space
                // The piece fits on the current line.
                if (x + p.width <= width || x == 0f && p.width <= width) {
                    lines.last().add(p); x += p.width
                } else if (p.space) {
                    // A space that does not fit just ends the line and is then discarded.
                    nl()
                } else if (p.width > width) {
                    // Token wider than a line: split it per character.
                    for (ch in p.text.codePoints().toArray()) {
                        // An overlong token is re-measured one code point at a time and broken
                        // wherever the next one would cross the width; a break needs x > 0, so
                        // every line gets at least one character.
                        val s = String(Character.toChars(ch))
                        val w = runCatching { p.face.font.getStringWidth(s) / 1000f * p.style.size }.getOrDefault(0f)
                        if (x + w > width && x > 0f) nl()
                        lines.last().add(Piece(s, p.style, p.face, w, false)); x += w
                    }
                } else {
                    // Otherwise the piece moves whole to a new line. Example: width 100 with "aaa"
                    // (60), " " (5), "bbb" (50): 65 fits, 65 + 50 > 100, so "bbb" starts line two
                    // and line one's trailing space is stripped.
                    nl(); lines.last().add(p); x += p.width
                }
            }
            // Strip trailing spaces of every line.
            return lines.map { it.dropLastWhile { p -> p.space } }
        }

        /** Draw a line; [x0]/[baseline] are top-origin. Emits text, backgrounds, and strike. */
        private fun drawPieces(line: List<Piece>, x0: Float, baseline: Float) {
            // Nothing is drawn while no stream is open.
            val c = cs ?: return
            var x = x0
            for (p in line) {
                val st = p.style
                // Converts the top-origin baseline into PDF's bottom-origin coordinates.
                val pdfBaseline = PAGE_H - baseline // convert to bottom-origin
                st.background?.let { bg ->
                    c.setNonStrokingColor(bg[0], bg[1], bg[2])
                    // The fill reaches from a quarter of the size below the baseline to 0.95 of
                    // the size above it, padded half a point on each side.
                    c.addRect(x - 0.5f, pdfBaseline - st.size * 0.25f, p.width + 1f, st.size * 1.2f)
                    c.fill()
                }
                if (!p.space) {
                    // Draw the glyphs. Italic is a shear of the upright face.
                    c.beginText()
                    c.setFont(p.face.font, st.size)
                    c.setNonStrokingColor(st.color[0], st.color[1], st.color[2])
                    // The matrix shifts x by 0.2 per unit of y, slanting glyphs about 11 degrees;
                    // upright text uses a plain offset instead.
                    if (st.italic) c.setTextMatrix(Matrix(1f, 0f, 0.20f, 1f, x, pdfBaseline))
                    else c.newLineAtOffset(x, pdfBaseline)
                    c.showText(p.text)
                    c.endText()
                    // Synthetic bold (a second pass offset by 0.35pt) only for faces without a
                    // real bold companion.
                    if (st.bold && p.face !in fonts.realBold) {
                        // The same glyphs are drawn again 0.35pt to the right, sheared like the
                        // first pass when italic, which thickens the strokes.
                        c.beginText()
                        c.setFont(p.face.font, st.size)
                        if (st.italic) c.setTextMatrix(Matrix(1f, 0f, 0.20f, 1f, x + 0.35f, pdfBaseline))
                        else c.newLineAtOffset(x + 0.35f, pdfBaseline)
                        c.showText(p.text)
                        c.endText()
                    }
                }
                // The strike line sits 30% of the size above the baseline and spans the whole
                // piece, spaces included.
                if (st.strike) {
                    c.setStrokingColor(st.color[0], st.color[1], st.color[2])
                    c.setLineWidth(0.6f)
                    c.moveTo(x, pdfBaseline + st.size * 0.3f)
                    c.lineTo(x + p.width, pdfBaseline + st.size * 0.3f)
                    c.stroke()
                }
                // Pieces are laid end to end with no extra spacing; spaces carry their own width.
                x += p.width
            }
        }

        private fun block(b: Block) {
            // Gutter reserved for the marker; every line of the block starts after it, so wrapped
            // lines align under the first.
            val markerW = when (b.marker) {
                is Marker.Check -> b.size * 1.5f
                is Marker.Label -> b.size * 1.6f
                Marker.Quote -> 10f
                null -> 0f
            }
            val left = MARGIN + b.indent + markerW
            val width = CONTENT_W - b.indent - markerW
            val lineH = b.size * b.lineHeight
            // ifEmpty keeps one line even when there are no pieces, so the marker and the spacing
            // still appear.
            val lines = lines(pieces(b.runs), width).ifEmpty { listOf(emptyList()) }
            // Space above is added before the page check, so it can be spent at the bottom of the
            // previous page.
            y += b.before
            for ((idx, line) in lines.withIndex()) {
                // Each line is checked on its own, so a block can split across pages.
                ensure(lineH)
                val c = cs!!
                // Example: body 11 at 1.35 gives lineH 14.85, with the baseline 11.58 below the
                // line top.
                val baseline = y + lineH * 0.78f
                // Code block fill.
                b.background?.let { bg ->
                    c.setNonStrokingColor(bg[0], bg[1], bg[2])
                    // Shades the full content width for each line; adjacent code lines touch and
                    // form one continuous box.
                    c.addRect(MARGIN, PAGE_H - y - lineH, CONTENT_W, lineH)
                    c.fill()
                }
                // Quote bar.
                if (b.marker == Marker.Quote) {
                    c.setNonStrokingColor(RULE[0], RULE[1], RULE[2])
                    c.addRect(MARGIN + b.indent, PAGE_H - y - lineH, 2f, lineH)
                    c.fill()
                }
                // Markers are drawn only beside the first line.
                if (idx == 0) {
                    when (val m = b.marker) {
                        is Marker.Check -> checkbox(MARGIN + b.indent, baseline, b.size, m.done)
                        is Marker.Label -> drawPieces(pieces(listOf(Run(m.text, Style(b.size, color = MUTED)))), MARGIN + b.indent, baseline)
                        else -> {}
                    }
                }
                // Code text is inset 4pt from the edge of the shading.
                drawPieces(line, left + if (b.background != null) 4f else 0f, baseline)
                y += lineH
            }
        }

        private fun checkbox(x: Float, baseline: Float, size: Float, done: Boolean) {
            val c = cs ?: return
            // The box side is 78% of the size and its bottom sits 8% of the size below the
            // baseline; the tick is a three-point polyline.
            val s = size * 0.78f
            val bottom = PAGE_H - baseline - size * 0.08f
            c.setStrokingColor(MUTED[0], MUTED[1], MUTED[2])
            c.setLineWidth(0.7f)
            c.addRect(x, bottom, s, s)
            c.stroke()
            if (done) {
                c.setLineWidth(1f)
                c.moveTo(x + s * 0.2f, bottom + s * 0.5f)
                c.lineTo(x + s * 0.42f, bottom + s * 0.25f)
                c.lineTo(x + s * 0.82f, bottom + s * 0.78f)
                c.stroke()
            }
        }

        private fun rule() {
            // A rule takes 12pt of height and is drawn through its middle.
            ensure(12f)
            val c = cs!!
            c.setStrokingColor(RULE[0], RULE[1], RULE[2])
            c.setLineWidth(0.6f)
            c.moveTo(MARGIN, PAGE_H - y - 6f)
            c.lineTo(MARGIN + CONTENT_W, PAGE_H - y - 6f)
            c.stroke()
            y += 12f
        }

        /** Render a pipe table with light borders, cell wrapping, and a bold header. */
        private fun table(rows: List<List<String>>) {
            if (rows.isEmpty()) return
            // Tables use 9.5pt, scaled like body text, with the first row bold as a header.
            val size = 9.5f * fonts.bodyScale
            val pad = 5f
            // Short rows are padded with empty cells up to the widest row.
            val cols = rows.maxOf { it.size }.coerceAtLeast(1)
            // Column widths: content-fit, at least 36pt each.
            val cellPieces = rows.mapIndexed { r, row ->
                (0 until cols).map { c -> pieces(inline(row.getOrNull(c) ?: "", Style(size, bold = r == 0))) }
            }
            // Natural width is the widest cell's unwrapped text plus padding on both sides, and at
            // least 36pt.
            val natural = FloatArray(cols) { c ->
                (cellPieces.maxOf { row -> row[c].sumOf { it.width.toDouble() }.toFloat() } + pad * 2)
            }.map { it.coerceAtLeast(36f) }.toFloatArray()
            val total = natural.sum()
            // Shrink toward the minimum width only when wider than the content area; cells then
            // wrap onto more lines.
            val minW = 36f
            // Example: natural widths 200, 300 and 100 (600) exceed 499 by 101; all three are
            // above 37, so each loses 33.67, giving about 166, 266 and 66. Columns at the minimum
            // are skipped, and the guard allows at most 2 × cols passes.
            val widths = if (total <= CONTENT_W) natural else natural.copyOf().also { w ->
                var over = total - CONTENT_W
                var guard = 0
                while (over > 0.5f && guard++ < cols * 2) {
                    val cand = (0 until cols).filter { w[it] > minW + 1 }
                    if (cand.isEmpty()) break
                    val cut = over / cand.size
                    for (c in cand) { val d = min(cut, w[c] - minW); w[c] -= d; over -= d }
                }
            }
            val lineH = size * 1.35f
            y += 4f
            for ((r, row) in cellPieces.withIndex()) {
                // Lay out each cell and grow the row to the tallest cell. The 0.01pt of slack keeps
                // float rounding from wrapping the last character of a cell that set its column's
                // width.
                val cellLines = row.mapIndexed { c, p -> lines(p, widths[c] - pad * 2 + 0.01f).ifEmpty { listOf(emptyList()) } }
                // Row height is the tallest cell's line count times lineH, plus 0.7 × pad above
                // and below.
                val rowH = cellLines.maxOf { it.size } * lineH + pad * 1.4f
                // A row never splits across pages; the whole row moves to a new page.
                ensure(rowH)
                val c = cs!!
                val top = PAGE_H - y
                // Header fill.
                if (r == 0) {
                    c.setNonStrokingColor(0.96f, 0.96f, 0.96f)
                    // The header fill spans only the summed column widths, not necessarily the
                    // full content width.
                    c.addRect(MARGIN, top - rowH, widths.sum(), rowH)
                    c.fill()
                }
                var x = MARGIN
                for (col in 0 until cols) {
                    for ((li, line) in cellLines[col].withIndex()) {
                        // Baselines stack from the row top: 0.7 × pad, then one lineH per earlier
                        // line, then 78% of lineH.
                        drawPieces(line, x + pad, y + pad * 0.7f + lineH * li + lineH * 0.78f)
                    }
                    // Cell border.
                    c.setStrokingColor(RULE[0], RULE[1], RULE[2])
                    c.setLineWidth(0.6f)
                    c.addRect(x, top - rowH, widths[col], rowH)
                    c.stroke()
                    x += widths[col]
                }
                y += rowH
            }
            // Space after the table, matching the 4pt added before it.
            y += 6f
        }

        fun note(note: Note) {
            newPage()
            // Body size is 11pt times the font choice's bodyScale.
            for (item in items(note, 11f * fonts.bodyScale)) {
                when (item) {
                    is Item.Text -> block(item.block)
                    is Item.Table -> table(item.rows)
                    Item.Rule -> rule()
                }
            }
        }

        // ---------------- background pages ----------------

        fun backgroundPages(pages: List<NotePage>, ink: InkDrawing) {
            // tops gives each page's vertical offset in drawing coordinates; it is used to place
            // that page's strokes.
            val tops = NotePages.tops(pages)
            // Each background page is drawn as a JPEG together with the ink on it.
            for ((i, p) in pages.withIndex()) {
                // A page whose image cannot be produced is skipped without adding a PDF page.
                val b = NoteExport.pageJpeg(p, NotePages.strokesOn(ink, pages, i), tops[i])
                    ?: continue
                newPage()
                // Fit the page into the content area (aspect kept), top-anchored.
                val s = min(CONTENT_W / p.w, CONTENT_H / p.h)
                val img = JPEGFactory.createFromByteArray(doc, b)
                val c = cs!!
                val drawW = p.w * s
                val drawH = p.h * s
                // drawImage takes the bottom edge, so subtracting drawH from the top margin keeps
                // the image top-anchored.
                c.drawImage(img, MARGIN, PAGE_H - MARGIN - drawH, drawW, drawH)
            }
        }

        // ---------------- ink (handwriting) ----------------

        /** Render the handwriting as one or more raster images tiled down new PDF pages. */
        fun ink(ink: InkDrawing) {
            // b[1] and b[3] are used as the top and bottom of the strokes and b[2] as the width;
            // with no bounds there is nothing to draw.
            val b = ink.bounds() ?: return
            // Fit the drawing's width into the content area and split its height into
            // page-sized slices.
            val logicalW = max(b[2], 1f)
            // Drawings are only scaled down to fit, never up.
            val scale = min(1f, CONTENT_W / logicalW)
            // Adds 16 units of padding above and below the strokes, clamped at 0 on top.
            val top = max(0f, b[1] - 16f)
            val sliceLogical = CONTENT_H / scale
            // Example: bounds top 100, bottom 2000 and width 1000 give scale 0.499, top 84 and a
            // slice of 746 / 0.499 ≈ 1495 units, so ceil((2016 - 84) / 1495) = 2 pages.
            val pages = max(1, ceil(((b[3] + 16f) - top) / sliceLogical).toInt())
            for (i in 0 until pages) {
                val yTop = top + i * sliceLogical
                val yBot = min(yTop + sliceLogical, b[3] + 16f)
                // Renders the slice at factor 3; slices that yield no image add no page.
                val png = NoteExport.inkPngRegion(ink, yTop, yBot, logicalW, 3f) ?: continue
                newPage()
                val img = LosslessFactory.createFromImage(doc, ImageIO.read(png.inputStream()))
                val drawW = logicalW * scale
                // The last slice is usually shorter, so its image is drawn shorter too.
                val drawH = (yBot - yTop) * scale
                val c = cs!!
                c.drawImage(img, MARGIN, PAGE_H - MARGIN - drawH, drawW, drawH)
            }
        }
    }
}
