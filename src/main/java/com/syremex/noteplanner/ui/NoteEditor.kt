/*
 * 쓰기 모드: the note body as markdown source in noteTypography() with NotesMarkdownHighlight, saved
 * to the store as typed. Enter continues lists (EditorOps.smartNewline), pasted tab-separated lines
 * become a table (EditorOps.pasteTable); the FormatAction toolbar, Ctrl+B/I and Tab/Shift+Tab
 * apply their actions to the selection.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.EditState
import com.syremex.noteplanner.logic.EditorOps
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note

/** 쓰기 모드 본문과 서식 도구줄. [focusBody]면 열리자마자 본문에 커서를 둔다. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteEditor(note: Note, focusBody: Boolean) {
    // The body keeps its own text and selection and only writes to the store. Typing, the toolbar
    // and the shortcuts all go through set.
    val t = mono()
    val store = LocalStore.current
    val typo = noteTypography()
    // The value is seeded from note.content only when first remembered.
    var value by remember { mutableStateOf(TextFieldValue(note.content)) }
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, when the editor first enters composition.
    if (focusBody) LaunchedEffect(Unit) { focus.requestFocus() }

    // The local value always updates, but the store is written only when the text differs from
    // note.content, so moving the cursor never changes updatedAt.
    fun set(v: TextFieldValue) {
        value = v
        if (v.text != note.content) store.editNote(note.uid) { it.copy(content = v.text, updatedAt = Dates.now()) }
    }
    fun state() = EditState(value.text, value.selection.start, value.selection.end)
    // apply runs the action on the current text and selection, replaces both, and puts focus back
    // on the body. It returns true so a key handler calling it consumes the key.
    fun apply(a: FormatAction): Boolean {
        val r = a.apply(state())
        set(TextFieldValue(r.text, TextRange(r.start, r.end)))
        focus.requestFocus()
        return true
    }

    Column(Modifier.fillMaxSize()) {
        FlowRow(
            // The buttons take no focus, so a click leaves the body's selection for apply() to read.
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp).focusProperties { canFocus = false },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // There is one compact button per FormatAction entry, in declaration order, each with
            // a tooltip showing its label.
            FormatAction.entries.forEach { a ->
                TooltipArea(tooltip = {
                    Box(Modifier.background(t.side, RoundedCornerShape(4.dp)).border(1.dp, t.line, RoundedCornerShape(4.dp)).padding(6.dp)) {
                        MonoText(a.label, size = 11)
                    }
                }) { MonoButton(a.glyph, compact = true) { apply(a) } }
            }
        }
        BasicTextField(
            value,
            { nv ->
                val old = state()
                val new = EditState(nv.text, nv.selection.start, nv.selection.end)
                // old is the value before the edit and new the value after it. smartNewline is
                // tried first, then pasteTable. If both return null, the edit is taken as typed;
                // otherwise their text and selection replace it.
                val r = EditorOps.smartNewline(old, new) ?: EditorOps.pasteTable(old, new)?.first
                set(if (r == null) nv else TextFieldValue(r.text, TextRange(r.start, r.end)))
            },
            Modifier.fillMaxSize().focusRequester(focus).onPreviewKeyEvent { e ->
                val mod = e.isCtrlPressed || e.isMetaPressed
                // Only key-down is handled, and key-up always passes through.
                when {
                    e.type != KeyEventType.KeyDown -> false
                    mod && e.key == Key.B -> apply(FormatAction.BOLD)
                    mod && e.key == Key.I -> apply(FormatAction.ITALIC)
                    // Tab is always consumed, with or without Ctrl, so it neither inserts a tab
                    // nor moves focus. Shift+Tab outdents.
                    e.key == Key.Tab -> apply(if (e.isShiftPressed) FormatAction.OUTDENT else FormatAction.INDENT)
                    else -> false
                }
            },
            textStyle = typo.body.copy(color = t.text),
            cursorBrush = SolidColor(t.accent),
            visualTransformation = NotesMarkdownHighlight(t, typo),
            decorationBox = { inner ->
                Box(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
                    // The hint shows only while the body is empty, under the inner field.
                    if (value.text.isEmpty()) MonoText("내용을 입력하세요. # 제목, - 목록, - [ ] 할 일, [[노트 연결]], #태그", color = t.muted)
                    // The inner field has to be called exactly once for the text and cursor to be
                    // drawn.
                    inner()
                }
            },
        )
    }
}
