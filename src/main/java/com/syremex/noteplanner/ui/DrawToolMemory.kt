/*
 * Remembers drawing settings in memory for the life of the process: stroke width per tool, whether
 * the toolbar is open, and eraser size.
 */
package com.syremex.noteplanner.ui

/**
 * Stroke width per drawing tool, so the slider shows the last value used for
 * each tool. Kept in memory only.
 */
internal object DrawToolMemory {
    /**
     * Keyed by tool name; a tool not listed here has no entry.
     */
    val widths: MutableMap<String, Float> = mutableMapOf(
        "pen" to 2.8f,
        "pencil" to 2.4f,
        "marker" to 16f,
    )

    /** Whether the toolbar is open. */
    var toolbarOpen: Boolean = true

    /** Eraser size. */
    var eraserSize: Float = 20f
}
