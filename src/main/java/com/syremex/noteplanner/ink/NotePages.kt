/*
 * Reads and writes a note's page list as JSON, moves page JPEGs between inline base64 and the blob
 * store, and lays pages out on the canvas. parse feeds blobIds and migrateLegacy, which writes
 * back through encode. Layout starts from tops; bottom, strokesOn and strokesBelow use it to
 * assign whole strokes by vertical centre.
 */
package com.syremex.noteplanner.ink

import com.syremex.noteplanner.data.BlobStore
import java.util.Base64
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Background pages on the note canvas.
 *
 * Pages stack vertically at WIDTH wide: the first starts at TOP, each next one
 * GAP below the previous page's bottom.
 */
object NotePages {

    const val WIDTH = 600f

    /** Y of the first page's top edge. */
    const val TOP = 24f

    /** Gap between stacked pages. */
    const val GAP = 24f

    const val MAX_PER_NOTE = 10

    /** Bitmap size for rendered pages, px. */
    const val IMAGE_PX = 1200

    /** JPEG quality for stored page bitmaps. */
    const val JPEG_QUALITY = 60

    /**
     * ignoreUnknownKeys lets parse accept extra fields; explicitNulls=false leaves null img or
     * blob out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false } // tolerate unknown fields

    fun parse(text: String?): List<NotePage> {
        if (text.isNullOrBlank()) return emptyList()
        // Any decode failure yields an empty list instead of throwing.
        val pages = runCatching {
            json.decodeFromString(ListSerializer(NotePage.serializer()), text)
        }.getOrNull() ?: return emptyList()
        // Drop malformed entries: a page needs a positive size and a bitmap
        // (blob) or a legacy inline one (img).
        return pages.filter { it.w > 0 && it.h > 0 && (!it.img.isNullOrEmpty() || !it.blob.isNullOrEmpty()) }
    }

    /** A page's JPEG bytes — from its blob, or (legacy rows) decoded from inline
     *  base64. Null when there is none or the base64 can't be decoded. */
    fun imageBytes(page: NotePage): ByteArray? = when {
        // The blob wins over img when both are set.
        !page.blob.isNullOrEmpty() -> BlobStore.read(page.blob)
        !page.img.isNullOrEmpty() -> runCatching { Base64.getDecoder().decode(page.img) }.getOrNull()
        else -> null
    }

    /** Build a page whose bitmap is put into the blob store. */
    fun store(w: Float, h: Float, jpeg: ByteArray): NotePage =
        NotePage(w = w, h = h, blob = BlobStore.put(jpeg))

    /** Valid blob ids a page list references. Legacy inline pages contribute none. */
    fun blobIds(text: String?): List<String> =
        parse(text).mapNotNull { p -> p.blob?.takeIf { BlobStore.isValidId(it) } }

    /**
     * Move legacy inline (base64) page bitmaps into the blob store, returning the
     * rewritten pages JSON (img=null, blob=id) — or null when there are no legacy
     * pages, so nothing needs writing.
     */
    fun migrateLegacy(text: String?): String? {
        val pages = parse(text)
        if (pages.none { it.isLegacy }) return null
        val converted = pages.map { p ->
            if (p.isLegacy) {
                val bytes = imageBytes(p)
                // Undecodable base64 leaves the page unchanged and still legacy, so a later
                // migration tries it again.
                if (bytes != null) p.copy(img = null, blob = BlobStore.put(bytes)) else p
            } else p
        }
        return encode(converted)
    }

    /**
     * An empty list encodes to null, not "[]".
     */
    fun encode(pages: List<NotePage>): String? =
        if (pages.isEmpty()) null else json.encodeToString(ListSerializer(NotePage.serializer()), pages)

    /** Canvas-local top edge of each page in the stack. */
    fun tops(pages: List<NotePage>): List<Float> {
        var y = TOP
        // Each top is taken before adding that page's height plus GAP; heights 800 and 400 give
        // tops 24 and 848.
        return pages.map { p -> val t = y; y += p.h + GAP; t }
    }

    /** Bottom edge of the last page (no trailing gap); 0 with no pages. */
    fun bottom(pages: List<NotePage>): Float =
        if (pages.isEmpty()) 0f else tops(pages).last() + pages.last().h

    /** Note-canvas height for a source of the given pixel size, at WIDTH. */
    fun heightFor(srcW: Float, srcH: Float): Float =
        if (srcW <= 0f) 848.4f else WIDTH * srcH / srcW

    /**
     * The ink belonging to page [index]: strokes whose vertical centre falls in
     * that page's rect, widened by a small margin.
     *
     * Strokes are bucketed whole, so a stroke crossing a page break stays on
     * one page instead of being sliced.
     */
    fun strokesOn(ink: InkDrawing, pages: List<NotePage>, index: Int): InkDrawing {
        val t = tops(pages)[index]; val bot = t + pages[index].h
        val m = 12f
        val kept = ink.strokes.filter { s ->
            val b = InkDrawing(strokes = listOf(s)).bounds() ?: return@filter false
            // Averages b[1] and b[3] of the stroke's own bounds; a stroke without bounds is
            // dropped.
            val mid = (b[1] + b[3]) / 2f
            // Half-open range with margin m: a page spanning 24 to 824 keeps centres from 12 up to
            // 836, and the next page's range starts at 848 − 12 = 836, so with GAP 24 neighbouring
            // ranges meet without overlap.
            mid >= t - m && mid < bot + m
        }
        return InkDrawing(strokes = kept)
    }

    /**
     * Ink written below the last page: strokes whose vertical centre lies past
     * the last page's bottom plus a small margin. With no pages, all ink.
     */
    fun strokesBelow(ink: InkDrawing, pages: List<NotePage>): InkDrawing {
        if (pages.isEmpty()) return ink
        // Uses the same 12 margin, so these strokes start exactly where the last page's widened
        // range ends.
        val bot = bottom(pages) + 12f
        return InkDrawing(strokes = ink.strokes.filter { s ->
            val b = InkDrawing(strokes = listOf(s)).bounds() ?: return@filter false
            (b[1] + b[3]) / 2f >= bot
        })
    }
}
