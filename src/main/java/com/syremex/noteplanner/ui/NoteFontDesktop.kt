/*
 * Gives NoteFont a family property that NoteTypography.body uses. The when is exhaustive, so
 * adding a NoteFont entry fails to compile until it is mapped here.
 */
package com.syremex.noteplanner.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

// PC 용 노트 글꼴. SYSTEM/MONO 는 기본 글꼴을 쓰고, 명조와 손글씨는
// 번들된 글꼴 자원에서 처음 쓸 때 불러온다.
private val myeongjo by lazy {
    // The regular and bold files share one family, so text with FontWeight.Bold picks the bold
    // file.
    FontFamily(
        Font("fonts/nanum_myeongjo_regular.ttf", FontWeight.Normal),
        Font("fonts/nanum_myeongjo_bold.ttf", FontWeight.Bold),
    )
}

private val pen by lazy { FontFamily(Font("fonts/nanum_pen_script.ttf", FontWeight.Normal)) }

val NoteFont.family: FontFamily
    get() = when (this) {
        NoteFont.SYSTEM -> FontFamily.Default
        NoteFont.MYEONGJO -> myeongjo
        NoteFont.PEN -> pen
        NoteFont.MONO -> FontFamily.Monospace
    }
