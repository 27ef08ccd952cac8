/*
 * Serializable record of one page's canvas size plus where its JPEG lives: a blob id, or a legacy
 * inline string.
 */
package com.syremex.noteplanner.ink

import kotlinx.serialization.Serializable

/**
 * One background page on the note's canvas (same coordinate space as ink),
 * stacked at a fixed scale: WIDTH wide, its own height — see NotePages.
 *
 * The page's JPEG bytes live in a blob, referenced by id, not in the page JSON.
 *
 * `img` is the LEGACY inline form (base64 JPEG), kept only so older pages still
 * render; NotePages.migrateLegacy moves it to a blob + img=null.
 */
@Serializable
data class NotePage(
    val w: Float,
    val h: Float,
    val img: String? = null,     // legacy: base64 JPEG
    val blob: String? = null,    // blob id holding the JPEG (current form)
) {
    /**
     * Only a non-empty img counts, so a page holding both img and blob still reports legacy.
     */
    val isLegacy: Boolean get() = !img.isNullOrEmpty()
}
