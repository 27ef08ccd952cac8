package com.syremex.noteplanner.notes

import com.syremex.noteplanner.logic.EditState
import com.syremex.noteplanner.logic.EditorOps
import com.syremex.noteplanner.ui.FormatAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Editing in the note body: the toolbar actions, Enter and paste, as the editor calls them. */
class NoteEditingTest {
    private fun ed(text: String, sel: String) = text.indexOf(sel).let { EditState(text, it, it + sel.length) }

    @Test
    fun `italic inside bold toggles on and off`() {
        val on = FormatAction.ITALIC.apply(ed("a **b** c", "b"))
        assertEquals("a ***b*** c", on.text)
        val off = FormatAction.ITALIC.apply(on)
        assertEquals("a **b** c", off.text)
        assertEquals("b", off.text.substring(off.start, off.end))
        // A plain italic still comes off, and bold alone is not taken for italic.
        assertEquals("a b c", FormatAction.ITALIC.apply(ed("a *b* c", "b")).text)
        assertEquals("a b c", FormatAction.BOLD.apply(ed("a **b** c", "b")).text)
    }

    @Test
    fun `heading keeps blank lines of a multi-line selection`() {
        val s = EditState("one\n\ntwo", 0, 8)
        assertEquals("# one\n\n# two", FormatAction.HEADING.apply(s).text)
        // A lone blank line still gets a heading to type into, and a heading cycles to the next level.
        assertEquals("# ", FormatAction.HEADING.apply(EditState("", 0)).text)
        assertEquals("## one", FormatAction.HEADING.apply(EditState("# one", 2)).text)
    }

    @Test
    fun `Enter continues a list and a bare item ends it`() {
        // The editor passes the states before and after one keystroke.
        fun enter(text: String): EditState? =
            EditorOps.smartNewline(EditState(text, text.length), EditState(text + "\n", text.length + 1))
        assertEquals("- [x] a\n- [ ] ", enter("- [x] a")?.text)
        assertEquals("  9) a\n  10) ", enter("  9) a")?.text)
        assertEquals("x\n", enter("x\n- ")?.text)
        assertNull(enter("plain"))
    }

    @Test
    fun `pasted tab-separated lines become a table apart from the prose`() {
        val old = EditState("intro", 5)
        val new = EditState("introa\tb\n1\t2", 13)
        val (r, index) = EditorOps.pasteTable(old, new)!!
        assertEquals("intro\n\n| a   | b   |\n| --- | --- |\n| 1   | 2   |\n", r.text)
        assertEquals(0, index)
        assertEquals(r.text.length, r.start)
        assertNull(EditorOps.pasteTable(old, EditState("intro no tab", 12)))
    }
}
