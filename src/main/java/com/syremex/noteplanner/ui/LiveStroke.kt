/*
 * Collects the points of the stroke being drawn as flat x, y, width triples. start resets the
 * buffer and add appends to it. take hands the points off as an InkStroke and empties the buffer,
 * and cancel discards them. Every change bumps version so observers redraw.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.syremex.noteplanner.ink.InkFormat
import com.syremex.noteplanner.ink.InkStroke
import kotlin.math.hypot

/** 진행 중인 스트로크 버퍼: 점 버퍼 자체는 상태가 아니며, 변경은 version 으로만 알린다. */
internal class LiveStroke {
    /**
     * Holds n points, three floats each, in buf; the array doubles in size when it runs out of
     * room.
     */
    var buf = FloatArray(512); var n = 0
    var ink = "pen"; var color = 0; var paintColor = 0
    var version by mutableIntStateOf(0)
    fun start(ink: String, color: Int, paintColor: Int) { this.ink = ink; this.color = color; this.paintColor = paintColor; n = 0 }
    fun add(x: Float, y: Float, w: Float) {
        // 직전 점과 너무 가까운 점은 건너뜀
        if (n > 0 && hypot(x - buf[(n - 1) * 3], y - buf[(n - 1) * 3 + 1]) < 0.6f) return
        if ((n + 1) * 3 > buf.size) buf = buf.copyOf(buf.size * 2)
        buf[n * 3] = x; buf[n * 3 + 1] = y; buf[n * 3 + 2] = w; n++; version++
    }
    /**
     * Copies only the first n*3 floats, so reusing buf does not change the returned stroke;
     * returns null when there are no points.
     */
    fun take(): InkStroke? = if (n == 0) null else InkStroke(ink, InkFormat.hex(color), buf.copyOf(n * 3).toList()).also { n = 0; version++ }
    fun cancel() { n = 0; version++ }
}
