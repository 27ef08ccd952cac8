/*
 * Serializable stroke record: ink and color strings plus a flat list of x, y, width triples that
 * InkRenderer reads.
 */
package com.syremex.noteplanner.ink

import kotlinx.serialization.Serializable

/**
 * A stroke as stored/transported: 3 floats per point — x, y and width.
 * `ink` selects the rendering model (pen/pencil/marker), `color` a hex color string.
 */
@Serializable
data class InkStroke(
    val ink: String = PEN,
    val color: String = "#111111FF",
    val points: List<Float> = emptyList(),
) {
    /**
     * Integer division drops any trailing partial triple.
     */
    val count get() = points.size / 3
    companion object {
        const val PEN = "pen"
        const val PENCIL = "pencil"
        const val MARKER = "marker"
    }
}
