/*
 * Lists the note font choices, each pairing a stored integer key with a Korean display label.
 */
package com.syremex.noteplanner.ui

/** 노트 글꼴 종류. [of]로 Prefs 정수값을 해석한다(모르는 값은 SYSTEM). */
enum class NoteFont(val raw: Int, val label: String) {
    SYSTEM(0, "기본"), MYEONGJO(1, "명조"), PEN(2, "손글씨"), MONO(3, "고정폭");

    companion object {
        fun of(raw: Int): NoteFont = entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
