/*
 * Text plus a caret range; end defaults to start, meaning no selection.
 */
package com.syremex.noteplanner.logic

/**
 * Immutable snapshot of an editor's text + cursor/selection.
 */
data class EditState(
    val text: String,
    val start: Int,
    val end: Int = start,
) {
    val hasSelection get() = start != end
}
