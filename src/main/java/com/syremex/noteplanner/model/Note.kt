/*
 * Holds one note as an immutable, serializable record whose omitted arguments get fresh defaults
 * per construction: a new uid, and separate Dates.now() calls for date, createdAt and updatedAt;
 * the drawing flags derive from the nullable string fields.
 */
package com.syremex.noteplanner.model

import kotlinx.serialization.Serializable

/**
 * A single note.
 */
@Serializable
data class Note(
    val uid: String = newId(),
    val title: String = "",
    val content: String = "",
    /** The day this note belongs to. */
    val date: Long = Dates.now(),
    val isPinned: Boolean = false,
    /** Saved drawing, or null. */
    val drawing: String? = null,
    /** Hand-drawn strokes, or null. */
    val strokes: String? = null,
    val isDaily: Boolean = false,
    val createdAt: Long = Dates.now(),
    val updatedAt: Long = Dates.now(),
    /** Pages of strokes, or null. */
    val pages: String? = null,
) {
    /** True when the note has a drawing, strokes or pages. */
    val hasDrawing: Boolean
        get() = !drawing.isNullOrEmpty() || !strokes.isNullOrEmpty() || hasPages

    /**
     * An empty string counts as null here, so pages = "" yields false.
     */
    val hasPages: Boolean
        get() = !pages.isNullOrEmpty()
}
