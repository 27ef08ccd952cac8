/*
 * Defines the fixed set of accent choices. Each choice carries an integer key, a display label and
 * four color values. Callers turn a stored integer back into a choice through of().
 */
package com.syremex.noteplanner.ui

/** 액센트 색 선택지. 알 수 없는 값이면 초록. */
enum class AccentChoice(
    val raw: Int,
    val label: String,
    val light: Long,
    val dark: Long,
    val softLight: Long,
    val softDark: Long
) {
    GREEN(0, "초록", 0xFF0F8A5FL, 0xFF3DCB92L, 0xFFE3F3ECL, 0xFF15291FL),
    BLUE(1, "파랑", 0xFF2F6FDEL, 0xFF6B9BF2L, 0xFFE5EEFCL, 0xFF16213AL),
    RED(2, "빨강", 0xFFC8403AL, 0xFFE5675FL, 0xFFF9E6E5L, 0xFF2E1715L),
    AMBER(3, "황토", 0xFFB9742AL, 0xFFE09A4CL, 0xFFF6EDE2L, 0xFF2C2115L),
    MONO(4, "모노", 0xFF111111L, 0xFFEDEDEDL, 0xFFEDEDEDL, 0xFF262626L),
    PURPLE(5, "보라", 0xFF7B4FD6L, 0xFFA385F0L, 0xFFEEE8FBL, 0xFF211A33L),
    PINK(6, "분홍", 0xFFD14C86L, 0xFFEB7BAAL, 0xFFFBE7F0L, 0xFF30182AL),
    TEAL(7, "청록", 0xFF0E8A8AL, 0xFF3CC6C3L, 0xFFE0F3F2L, 0xFF122A2AL),
    INDIGO(8, "남색", 0xFF3F4BB8L, 0xFF7F8BEFL, 0xFFE7E9F8L, 0xFF1A1D36L),
    ORANGE(9, "주황", 0xFFD9631EL, 0xFFF08A4BL, 0xFFFBEADFL, 0xFF2F1E12L);

    /**
     * Scans the entries in order and returns the first one whose raw matches, so raw values must
     * stay unique. An unknown key such as 42 falls back to GREEN.
     */
    companion object { fun of(raw: Int): AccentChoice = entries.firstOrNull { it.raw == raw } ?: GREEN }
}
