/*
 * Defines fixed decorative theme presets, each pairing a light and a dark Palette with a stored
 * integer key. The companion's of() turns a saved integer back into a preset, so raw acts as the
 * persisted identity, while label and detail are display text.
 */
package com.syremex.noteplanner.ui

// ════════════════════════════════════════════════════════════════
//  사용자 테마 — 장식 프리셋
// ════════════════════════════════════════════════════════════════

/** 테마 프리셋. 라이트/다크 팔레트를 함께 가진다. */
enum class SurfaceTheme(
    val raw: Int,
    val label: String,
    val detail: String,
    val light: Palette,
    val dark: Palette,
) {
    /**
     * MONO is also the fallback that of() returns for any unknown raw, so of(42) and of(-1) both
     * yield MONO.
     */
    MONO(0, "기본", "흰 바탕과 검정 글자",
        Palette(0xFFFFFFFF, 0xFFFAFAFA, 0xFF111111, 0xFF777777, 0xFFE8E8E8, 0xFFF0F0F0, 0xFFF7F7F7),
        Palette(0xFF0F0F0F, 0xFF141414, 0xFFEDEDED, 0xFF8A8A8A, 0xFF262626, 0xFF1E1E1E, 0xFF181818)),
    PAPER(1, "종이", "따뜻한 미색 종이",
        Palette(0xFFFBF8F1, 0xFFF4EFE4, 0xFF2B2620, 0xFF857B6D, 0xFFE6DECE, 0xFFEDE6D7, 0xFFF5F0E6),
        Palette(0xFF1B1915, 0xFF211E19, 0xFFECE4D4, 0xFF9A907F, 0xFF36312A, 0xFF2A2620, 0xFF24211C)),
    SLATE(2, "슬레이트", "차분한 푸른 회색",
        Palette(0xFFF6F8FB, 0xFFEEF2F6, 0xFF1B2430, 0xFF6B7685, 0xFFDDE3EA, 0xFFE6EBF1, 0xFFEFF2F6),
        Palette(0xFF11161E, 0xFF151B24, 0xFFE3E8EF, 0xFF8692A3, 0xFF263142, 0xFF1C2532, 0xFF18202A)),
    /**
     * BLACK's light palette repeats MONO's values exactly. Only its dark palette differs, with bg
     * and side both 0xFF000000.
     */
    BLACK(3, "블랙", "다크 모드에서 완전한 검정 (OLED)",
        Palette(0xFFFFFFFF, 0xFFFAFAFA, 0xFF111111, 0xFF777777, 0xFFE8E8E8, 0xFFF0F0F0, 0xFFF7F7F7),
        Palette(0xFF000000, 0xFF000000, 0xFFEDEDED, 0xFF8A8A8A, 0xFF1F1F1F, 0xFF141414, 0xFF0A0A0A)),
    FOREST(4, "숲", "잔잔한 초록 숲",
        Palette(0xFFF5F8F3, 0xFFECF2E8, 0xFF1E2A1F, 0xFF6C7A6A, 0xFFDCE5D6, 0xFFE3ECDD, 0xFFEEF3EA),
        Palette(0xFF121813, 0xFF161D17, 0xFFE2EADF, 0xFF8A9886, 0xFF26332A, 0xFF1D2820, 0xFF19221B)),
    OCEAN(5, "바다", "시원한 푸른 바다",
        Palette(0xFFF3F7FC, 0xFFE8F0F9, 0xFF13233A, 0xFF607089, 0xFFD5E1F0, 0xFFDDE8F5, 0xFFEAF1F9),
        Palette(0xFF0C1420, 0xFF101928, 0xFFDDE7F5, 0xFF7F90AA, 0xFF1F2E45, 0xFF172338, 0xFF131E30)),
    LAVENDER(6, "라벤더", "부드러운 보랏빛",
        Palette(0xFFF8F6FC, 0xFFF0ECF8, 0xFF251F33, 0xFF7A7090, 0xFFE3DCF0, 0xFFEAE4F5, 0xFFF2EEF9),
        Palette(0xFF15121D, 0xFF1A1624, 0xFFE8E2F3, 0xFF948AA8, 0xFF2E2840, 0xFF231E31, 0xFF1D1928)),
    MOCHA(7, "모카", "따뜻한 커피색",
        Palette(0xFFF7F2EE, 0xFFEFE7E0, 0xFF2E231C, 0xFF87766A, 0xFFE2D6CC, 0xFFE9DFD6, 0xFFF2EBE5),
        Palette(0xFF1A1512, 0xFF201A16, 0xFFEDE2D9, 0xFF9F8E81, 0xFF3A2F28, 0xFF2B231E, 0xFF241D19)),
    ROSE(8, "장미", "은은한 분홍빛",
        Palette(0xFFFCF6F7, 0xFFF7EDEF, 0xFF33202A, 0xFF8F7280, 0xFFEEDCE1, 0xFFF3E4E8, 0xFFF9EFF1),
        Palette(0xFF1C1316, 0xFF22181B, 0xFFF2E3E8, 0xFFA68C96, 0xFF3A2A30, 0xFF2C2025, 0xFF251B1F)),
    /**
     * raw runs 0 through 9 in declaration order and must stay unique, because of() returns the
     * first entry with a matching raw. Renumbering an entry would make previously stored values
     * restore a different preset.
     */
    NORD(9, "노르드", "북유럽풍 푸른 회색",
        Palette(0xFFECEFF4, 0xFFE5E9F0, 0xFF2E3440, 0xFF6B7385, 0xFFD8DEE9, 0xFFDFE4EC, 0xFFE8ECF2),
        Palette(0xFF2E3440, 0xFF333A47, 0xFFECEFF4, 0xFF9AA3B5, 0xFF434C5E, 0xFF3B4252, 0xFF373E4C));

    /**
     * Every constructor call above passes these seven values by position, so each row must follow
     * the bg, side, text, muted, line, sel, hover order.
     */
    data class Palette(
        val bg: Long, val side: Long, val text: Long, val muted: Long,
        val line: Long, val sel: Long, val hover: Long,
    )

    companion object {
        /** 저장된 값에서 복원. 알 수 없는 값은 기본 테마(MONO)로 폴백한다. */
        fun of(raw: Int): SurfaceTheme = entries.firstOrNull { it.raw == raw } ?: MONO
    }
}
