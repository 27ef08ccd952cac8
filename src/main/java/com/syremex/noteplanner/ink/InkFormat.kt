/*
 * Converts drawings to and from JSON text, and stroke colours between #RRGGBBAA strings and ARGB
 * ints. parse returns null for null, blank or malformed text instead of throwing. encode filters
 * and rounds strokes before writing.
 */
package com.syremex.noteplanner.ink

import kotlin.math.roundToInt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** JSON (de)serialisation of the drawing. Unknown keys are ignored; stroke colours
 *  are #RRGGBBAA. */
object InkFormat {
    private val json = Json {
        ignoreUnknownKeys = true // tolerate keys this model doesn't know
        encodeDefaults = true    // default values are always written
    }

    fun parse(text: String?): InkDrawing? =
        text?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString<InkDrawing>(it) }.getOrNull() }

    /** Serialise, dropping degenerate strokes and rounding point values to 0.1 to keep
     *  the encoded text small. */
    fun encode(drawing: InkDrawing): String {
        // Strokes with count 0 are dropped. Every coordinate and width is rounded to the nearest
        // tenth, e.g. 12.345 → 123 → 12.3.
        val clean = drawing.copy(strokes = drawing.strokes.filter { it.count > 0 }.map { s ->
            s.copy(points = s.points.map { ((it * 10).roundToInt()) / 10f })
        })
        return json.encodeToString(clean)
    }

    // ── #RRGGBBAA ↔ ARGB Int ────────────
    fun argb(color: String): Int {
        val h = color.removePrefix("#")
        // Text that is not hex, or hex of the wrong length, falls back to opaque 0xFF111111.
        val v = h.toLongOrNull(16) ?: return 0xFF111111.toInt()
        return when (h.length) {
            6 -> (0xFF000000L or v).toInt()                     // RRGGBB (opaque)
            // Example: "11223380" has its low alpha byte 0x80 moved to the top, giving 0x80112233.
            8 -> (((v and 0xFF) shl 24) or (v shr 8)).toInt()   // RRGGBBAA → AARRGGBB
            else -> 0xFF111111.toInt()
        }
    }

    fun hex(argb: Int): String {
        val a = (argb ushr 24) and 0xFF
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Always writes alpha last, so for 8-digit input this reverses argb.
        return "#%02X%02X%02X%02X".format(r, g, b, a)
    }
}
