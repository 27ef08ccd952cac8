/*
 * Models the block kinds a note body can contain, each case holding only the data needed for that
 * block.
 */
package com.syremex.noteplanner.ui

internal sealed interface NotesBlock {
    data class Heading(val level: Int, val text: String) : NotesBlock
    data class Check(val line: Int, val done: Boolean, val text: String) : NotesBlock
    data class Bullet(val text: String, val indent: Int) : NotesBlock
    data class Numbered(val number: String, val text: String) : NotesBlock
    data class Quote(val text: String) : NotesBlock
    data class Code(val text: String) : NotesBlock
    data class Paragraph(val text: String) : NotesBlock
    data class Table(val index: Int, val rows: List<List<String>>) : NotesBlock
    /**
     * Rule and Blank hold no data, so each is one shared object.
     */
    data object Rule : NotesBlock
    data object Blank : NotesBlock
}
