/*
 * Draws an InkDrawing's padded bounding box as a thumbnail Canvas. BoxWithConstraints supplies the
 * available width, and a single scale factor both sizes the Canvas in dp and is passed to
 * InkPainter. InkPainter also gets a translation that moves the box's top-left corner to the
 * origin.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.ink.InkDrawing
import com.syremex.noteplanner.ink.InkPainter

/**
 * 손글 본문을 노트지 톤(또는 테마 색)의 미리보기로 그립니다. 내용에 맞춰 가로로 채우되
 * [maxHeight]가 주어지면 그 높이를 넘지 않도록 축소됩니다(확대는 하지 않음).
 * 그릴 내용이 없으면 아무것도 그리지 않습니다.
 */
@Composable
fun NoteInkThumbnail(
    drawing: InkDrawing,
    modifier: Modifier = Modifier,
    paper: Boolean = false,
    maxHeight: Dp? = null,
) {
    val t = mono()
    // A null bounds result, meaning nothing to draw, returns before any layout is emitted; the
    // bounds are recomputed only when the drawing changes.
    val b = remember(drawing) { drawing.bounds() } ?: return
    val pad = 8f
    // Ink units are treated as dp. For example, bounds 10,20,110,70 give left 2, top 12, width 116
    // and height 66.
    val left = b[0] - pad
    val top = b[1] - pad
    val bw = (b[2] - b[0]) + pad * 2
    val bh = (b[3] - b[1]) + pad * 2
    // 노트지가 아니고 어두운 테마면 잉크를 테마 글자색으로 그린다.
    val inkColor = if (paper || !t.isDark) null else t.text.toArgb()
    val painter = remember(inkColor) { InkPainter(inkColor) }
    val shape = RoundedCornerShape(4.dp)
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val fit = minOf(1f, maxWidth.value / bw)
        // With an available width of 58, that box gets a fit of 0.5, and a maxHeight of 20 lowers
        // the scale to about 0.30.
        val scale = if (maxHeight != null) minOf(fit, maxHeight.value / bh) else fit
        Canvas(
            Modifier
                .size((bw * scale).dp, (bh * scale).dp)
                .clip(shape)
                .background(if (paper) Color.White else t.bg)
                .border(1.dp, if (paper) Color(0xFFE8E8E8) else t.line, shape)
        ) {
            // Converts ink units to pixels, and the negative offsets shift the padded corner to
            // the canvas origin.
            val s = density * scale
            painter.draw(drawContext.canvas, drawing, s, -left * s, -top * s)
        }
    }
}
