/*
 * Converts palette colour lists between comma-separated "#RRGGBB" text and opaque ARGB ints, and
 * converts between ARGB and HSV. parse drops bad tokens, forces full alpha and removes duplicates.
 * encode drops alpha. toHsv and fromHsv undo each other up to 8-bit rounding.
 */
package com.syremex.noteplanner.ui

import kotlin.math.abs

/**
 * 팔레트 색 목록의 hex 문자열 파싱/인코딩과 HSV 변환.
 */
object InkColors {
    const val MAX = 12

    /**
     * Example: "#ff0000, 12, 00FF00" gives 0xFFFF0000 and 0xFF00FF00. "12" is skipped because it
     * is not six characters long.
     */
    fun parse(raw: String): List<Int> =
        raw.split(",").mapNotNull { h ->
            h.trim().removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { (0xFF000000 or it).toInt() }
        }.distinct()

    fun encode(colors: List<Int>): String = colors.joinToString(",") { String.format("#%06X", it and 0xFFFFFF) }

    /**
     * Returns hue in degrees [0,360), with saturation and value in [0,1]; a grey colour (d == 0)
     * gets hue 0.
     */
    fun toHsv(argb: Int): FloatArray {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        val max = maxOf(r, g, b); val min = minOf(r, g, b); val d = max - min
        val h = when {
            d == 0f -> 0f
            max == r -> 60f * (((g - b) / d) % 6)
            max == g -> 60f * ((b - r) / d + 2)
            else -> 60f * ((r - g) / d + 4)
        }.let { if (it < 0) it + 360f else it }
        return floatArrayOf(h, if (max == 0f) 0f else d / max, max)
    }

    /**
     * The clamped hue picks one of six 60° sectors. For example, h=120, s=1, v=1 gives sector 2
     * with c=1 and x=0, so the result is 0xFF00FF00.
     */
    fun fromHsv(h: Float, s: Float, v: Float): Int {
        val c = v * s
        val x = c * (1 - abs((h / 60f) % 2 - 1))
        val m = v - c
        val (r, g, b) = when ((h.coerceIn(0f, 359.99f) / 60f).toInt()) {
            0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
        }
        fun ch(f: Float) = ((f + m) * 255f).toInt().coerceIn(0, 255)
        return (0xFF000000).toInt() or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }
}

/** 기본 펜 색(ARGB, 이름). 첫 색이 새 그림의 시작 색이다. */
val noteDrawColors: List<Pair<Int, String>> = listOf(
    0xFF111111.toInt() to "검정",
    0xFF2F6FDE.toInt() to "파랑",
    0xFFD9342B.toInt() to "빨강",
    0xFF1E9E5A.toInt() to "초록",
    0xFFF2C230.toInt() to "노랑",
)
