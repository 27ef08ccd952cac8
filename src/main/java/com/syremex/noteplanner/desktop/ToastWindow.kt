/*
 * Draws one of DesktopTray's toasts as a small undecorated, always-on-top window at the bottom
 * right of the screen, stacked upward by its index. A click opens the main window; the × closes
 * the toast. Sticky toasts stay until closed, others close by themselves after a few seconds.
 */
package com.syremex.noteplanner.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.ui.AccentChoice
import com.syremex.noteplanner.ui.LocalMono
import com.syremex.noteplanner.ui.MonoColors
import com.syremex.noteplanner.ui.MonoText
import com.syremex.noteplanner.ui.SurfaceTheme
import com.syremex.noteplanner.ui.isDarkAppearance
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.delay
import java.awt.GraphicsEnvironment

/**
 * Window size and spacing are in dp; the AWT screen bounds below are combined with them as dp too.
 */
private const val TOAST_W = 340
private const val TOAST_H = 96
private const val TOAST_GAP = 10
/**
 * How long a non-sticky toast stays, 7 seconds.
 */
private const val TOAST_MS = 7_000L

/** 알림 창 하나. */
@Composable
fun ToastWindow(toast: DesktopTray.Toast, index: Int, prefs: Prefs, onOpen: () -> Unit) {
    // Theme comes from prefs because the toast is its own window and gets no LocalMono from the
    // main window; it is provided again inside the window.
    val appearance by prefs.appearance.state.collectAsState()
    val accent by prefs.accent.state.collectAsState()
    val surface by prefs.surface.state.collectAsState()
    val t = MonoColors.make(isDarkAppearance(appearance), AccentChoice.of(accent), SurfaceTheme.of(surface))
    // maximumWindowBounds leaves out space taken by taskbars, so toasts sit above them.
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    val x = screen.x + screen.width - TOAST_W - 16
    // Each index moves a toast one slot higher. Index 0 has its top 112 above the bottom edge (96
    // + 10, plus 6), and index 1 has it at 218.
    val y = screen.y + screen.height - (TOAST_H + TOAST_GAP) * (index + 1) - 6
    // The position given here is only the starting one, as rememberWindowState keeps its state
    // across recompositions.
    val state = rememberWindowState(position = WindowPosition(x.dp, y.dp), size = androidx.compose.ui.unit.DpSize(TOAST_W.dp, TOAST_H.dp))
    // 순서가 바뀌면(앞 알림이 닫히면) 아래로 내려간다.
    LaunchedEffect(index) { state.position = WindowPosition(x.dp, y.dp) }
    // The timer is keyed by the toast id, so a changed index does not restart it. If the toast is
    // closed earlier, the effect leaves composition and is cancelled.
    if (!toast.sticky) {
        LaunchedEffect(toast.id) {
            delay(TOAST_MS)
            DesktopTray.dismiss(toast.id)
        }
    }
    // focusable = false keeps the toast from taking keyboard focus from other windows.
    Window(
        onCloseRequest = { DesktopTray.dismiss(toast.id) },
        state = state,
        title = toast.title,
        undecorated = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        CompositionLocalProvider(LocalMono provides t) {
            Row(
                Modifier.fillMaxSize().background(t.bg).border(1.dp, t.accent).clickable(onClick = onOpen).padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    MonoText(toast.title, weight = FontWeight.Bold, maxLines = 1)
                    MonoText(toast.body, size = 12, color = t.muted, maxLines = 3)
                }
                // The × has its own clickable inside the clickable row, so a click there closes
                // the toast without opening the main window.
                MonoText("×", Modifier.clickable { DesktopTray.dismiss(toast.id) }.padding(horizontal = 6.dp), size = 16, color = t.muted)
            }
        }
    }
}
