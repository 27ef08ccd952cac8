/*
 * Starts the desktop app as a single instance: a second launch passes its requested tab to the
 * running process and exits. The first launch loads the store, sync engine and prefs, seeds sample
 * data, and starts automatic sync and reminders. It then installs a tray whose menu items and
 * toast clicks all go through openMainWindow. Inside the Compose application, the main window
 * hides on close when a tray is supported, syncs when focused and saves when it loses focus, and
 * provides store, sync, prefs and UiState to App as composition locals.
 */
package com.syremex.noteplanner

import androidx.activity.compose.BackDispatcher
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.data.SampleData
import com.syremex.noteplanner.desktop.DesktopApp
import com.syremex.noteplanner.desktop.DesktopTray
import com.syremex.noteplanner.desktop.ToastWindow
import com.syremex.noteplanner.notify.TaskReminders
import com.syremex.noteplanner.sync.SyncEngine
import com.syremex.noteplanner.ui.AccentChoice
import com.syremex.noteplanner.ui.LocalPrefs
import com.syremex.noteplanner.ui.LocalStore
import com.syremex.noteplanner.ui.LocalSync
import com.syremex.noteplanner.ui.LocalUi
import com.syremex.noteplanner.ui.MainTab
import com.syremex.noteplanner.ui.MonoTheme
import com.syremex.noteplanner.ui.SurfaceTheme
import com.syremex.noteplanner.ui.UiState

import java.awt.Dimension
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.SwingUtilities

import kotlin.system.exitProcess

/**
 * 데스크톱 진입점.
 * 트레이가 지원되면 창 닫기(X)는 저장 후 창을 숨기기만 하고 앱은 계속 실행됩니다.
 */
fun main(args: Array<String>) {
    // --tab=<이름> 인자로 시작 탭을 받습니다.
    val requestedTab = args.firstOrNull { it.startsWith("--tab=") }?.substringAfter("=")

    // A false result means another instance already holds the lock, so this process only forwards
    // the tab name (possibly null) and exits with status 0, and none of the setup below runs.
    if (!DesktopApp.acquireSingleInstance()) {
        DesktopApp.requestOpen(requestedTab)
        exitProcess(0)
    }

    val ctx = DesktopApp.context
    val store = AppStore.get(ctx)
    val sync = SyncEngine.get(ctx)
    val prefs = Prefs.get(ctx)
    // Runs before automatic sync and reminders start, so both already see what this step adds.
    SampleData.insertIfNeeded(store, prefs)
    sync.startAutomaticSync()
    TaskReminders.start(ctx)
    // JVM 이 정상 종료될 때 마지막 입력을 디스크에 남깁니다.
    Runtime.getRuntime().addShutdownHook(Thread { runCatching { store.saveNow() } })
    val uiState = UiState()
    // This is Compose state read by Window's visible parameter, so setting it from openMainWindow
    // or from the close handler shows or hides the window on the next recomposition.
    var showWindow by mutableStateOf(true)
    // Stays null until the Window content first composes, and until then the invokeLater block in
    // openMainWindow does nothing.
    var mainWindow: Frame? = null

    tabNamed(requestedTab)?.let { uiState.tab = it }

    fun openMainWindow(tab: MainTab? = null) {
        showWindow = true
        if (tab != null) {
            uiState.tab = tab
        }
        // Swing 이벤트 스레드에서 최소화를 풀고 창을 앞으로 가져와 포커스를 줍니다.
        SwingUtilities.invokeLater {
            mainWindow?.let { frame ->
                if ((frame.extendedState and Frame.ICONIFIED) != 0) {
                    frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
                }
                frame.toFront()
                frame.requestFocus()
            }
        }
    }

    // Requests from later launches are moved onto the Swing event thread before they touch
    // showWindow and uiState.
    DesktopApp.watchOpenRequests { requestedByNewLaunch ->
        SwingUtilities.invokeLater { openMainWindow(tabNamed(requestedByNewLaunch)) }
    }

    // 트레이 메뉴의 종료 동작. application 이 시작되면 트레이 해제까지 하는 종료로 바뀝니다.
    var quitApp: () -> Unit = {
        store.saveNow()
        exitProcess(0)
    }
    // 트레이 아이콘과 메뉴.
    DesktopTray.install(
        tooltip = "NotePlanner",
        onOpen = { openMainWindow() },
        items = listOf(
            "열기" to { openMainWindow() },
            "할 일" to { openMainWindow(MainTab.TASKS) },
            "캘린더" to { openMainWindow(MainTab.CALENDAR) },
            "노트" to { openMainWindow(MainTab.NOTES) },
            null,
            "끝내기" to { quitApp() },
        )
    )

    application {
        fun quit() {
            store.saveNow()
            DesktopTray.remove()
            exitApplication()
        }
        // The tray's quit item calls quitApp through this var, so after rebinding it also removes
        // the tray and exits the Compose application instead of calling exitProcess directly.
        quitApp = ::quit
        val icon = painterResource("icon.png")
        // Each pending toast gets one window. key(toast.id) keeps each window tied to its own
        // toast when an earlier toast is dismissed and the later indices shift.
        DesktopTray.toasts.forEachIndexed { index, toast ->
            key(toast.id) {
                ToastWindow(
                    toast = toast,
                    index = index,
                    prefs = prefs,
                    onOpen = {
                        // 알림을 누르면 창을 엽니다.
                        DesktopTray.dismiss(toast.id)
                        openMainWindow()
                    },
                )
            }
        }
        val winState = rememberWindowState(position = WindowPosition.PlatformDefault, size = DpSize(1200.dp, 800.dp))
        Window(
            onCloseRequest = {
                // 트레이가 있으면 닫기는 저장 후 숨기기만 합니다.
                if (DesktopTray.supported) {
                    store.saveNow()
                    showWindow = false
                } else {
                    quit()
                }
            },
            state = winState, visible = showWindow,
            title = "NotePlanner", icon = icon,
            onPreviewKeyEvent = { e -> windowShortcut(e, uiState) },
        ) {
            window.minimumSize = Dimension(420, 560)
            mainWindow = window
            // The listener is removed on dispose, so a replaced window does not keep firing sync
            // or save.
            DisposableEffect(window) {
                // 포커스를 받으면 바로 동기화하고, 포커스를 잃으면 현재 상태를 즉시 디스크에 저장합니다.
                val listener = object : WindowAdapter() {
                    // Every activation requests a sync with 0L. Every deactivation saves, so
                    // switching to another app writes out pending edits.
                    override fun windowActivated(e: WindowEvent) { sync.scheduleSync(0L) }
                    override fun windowDeactivated(e: WindowEvent) { store.saveNow() }
                }
                window.addWindowListener(listener)
                onDispose { window.removeWindowListener(listener) }
            }
            // Any change to these three prefs recomposes MonoTheme with the new values.
            val appearance by prefs.appearance.state.collectAsState()
            val accent by prefs.accent.state.collectAsState()
            val surface by prefs.surface.state.collectAsState()
            // 데스크톱에서도 LocalContext 로 Context 를 제공합니다.
            CompositionLocalProvider(LocalContext provides ctx) {
                MonoTheme(appearance, AccentChoice.of(accent), SurfaceTheme.of(surface)) {
                    // App and everything below it read store, sync, prefs and UI state from these
                    // locals.
                    CompositionLocalProvider(LocalStore provides store, LocalSync provides sync, LocalPrefs provides prefs, LocalUi provides uiState) {
                        App()
                    }
                }
            }
        }
    }
}

/**
 * Returns true when it consumes the event, so the focused content never receives it. It returns
 * false for everything it ignores.
 */
internal fun windowShortcut(e: KeyEvent, uiState: UiState): Boolean {
    // The character a consumed key press types (AWT's KEY_TYPED) is consumed too, so no field gets it.
    if (e.type == KeyEventType.Unknown) return pressConsumed
    // 키 입력은 down/up 이 같이 들어오므로 down 한 번만 처리합니다.
    if (e.type != KeyEventType.KeyDown) return false
    return shortcutPress(e, uiState).also { pressConsumed = it }
}

/** Whether [windowShortcut] consumed the last key press. */
private var pressConsumed = false

private fun shortcutPress(e: KeyEvent, uiState: UiState): Boolean {
    // Escape is handled whatever modifiers are held, and the result comes from
    // BackDispatcher.back().
    if (e.key == Key.Escape) return BackDispatcher.back()

    // Either Ctrl or Meta is accepted, but adding Alt or Shift disables the shortcuts. For
    // example, Ctrl+Shift+1 returns false.
    val modOnly = (e.isCtrlPressed || e.isMetaPressed) && !e.isAltPressed && !e.isShiftPressed
    if (!modOnly) return false
    val tab = when (e.key) {
        Key.One -> MainTab.CALENDAR
        Key.Two -> MainTab.TASKS
        Key.Three -> MainTab.NOTES
        Key.Four -> MainTab.FOCUS
        Key.Five -> MainTab.DIET
        else -> null
    }
    // Both overlays are closed before the tab switches, so the new tab is visible at once.
    if (tab != null) {
        uiState.showSettings = false
        uiState.showSearch = false
        uiState.tab = tab
        return true
    }
    return when (e.key) {
        // Ctrl+K and Ctrl+F both open search. Search and settings are never shown together,
        // because each branch clears the other.
        Key.K, Key.F -> {
            uiState.showSettings = false
            uiState.showSearch = true
            true
        }
        Key.Comma -> {
            uiState.showSearch = false
            uiState.showSettings = true
            true
        }
        else -> false
    }
}

private fun tabNamed(name: String?): MainTab? = when (name?.lowercase()) {
    "calendar", "schedule" -> MainTab.CALENDAR
    "tasks", "todo" -> MainTab.TASKS
    "notes" -> MainTab.NOTES
    else -> null
}
