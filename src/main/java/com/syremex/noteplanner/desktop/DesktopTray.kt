/*
 * Installs a tray icon that calls onOpen on a left click and shows a Swing popup menu on a right
 * click, and keeps an observable list of in-app notifications for UI code to render. A JPopupMenu
 * needs a component to appear on, so the menu is shown over a tiny undecorated always-on-top
 * dialog placed at the pointer, and that dialog is hidden when the menu closes. notify and dismiss
 * change toasts only on the Swing event thread, which serializes list updates and nextId
 * increments.
 */
package com.syremex.noteplanner.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.awt.Font
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * 시스템 트레이 아이콘과 앱이 직접 그리는 알림을 다루는 플랫폼 유틸.
 *
 * 트레이 메뉴는 JPopupMenu로 그린다.
 *
 * 트레이 아이콘 좌클릭은 onOpen을 호출하고, 우클릭은 메뉴를 띄운다.
 */
object DesktopTray {

    /**
     * Any error while probing the tray counts as unsupported.
     */
    val supported: Boolean = runCatching { SystemTray.isSupported() }.getOrDefault(false)

    /**
     * dismiss matches on id; sticky is carried for the renderer and is not read here.
     */
    data class Toast(val id: Long, val title: String, val body: String, val sticky: Boolean)

    /** 앱이 직접 그리는 알림 목록 (오래된 것이 첫 번째). */
    val toasts: SnapshotStateList<Toast> = mutableStateListOf()

    private var trayIcon: TrayIcon? = null
    /**
     * Only changed inside invokeLater blocks, so each toast gets a unique, increasing id.
     */
    private var nextId = 0L

    /** items: (라벨, 동작) 쌍, null이면 구분선. */
    fun install(tooltip: String, onOpen: () -> Unit, items: List<Pair<String, () -> Unit>?>) {
        // Repeated calls do nothing while an icon is registered; remove clears trayIcon so install
        // can run again.
        if (!supported || trayIcon != null) return
        val image = DesktopTray::class.java.classLoader.getResourceAsStream("icon.png")
            ?.use { javax.imageio.ImageIO.read(it) } ?: return
        val icon = TrayIcon(image, tooltip).apply { isImageAutoSize = true }
        val menu = buildMenu(items)
        val anchor = JDialog().apply {
            isUndecorated = true
            isAlwaysOnTop = true
            setSize(1, 1)
            type = Window.Type.UTILITY
        }
        menu.addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {}
            // Hiding the anchor on both close paths keeps the 1×1 dialog from lingering on screen.
            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) { anchor.isVisible = false }
            override fun popupMenuCanceled(e: PopupMenuEvent) { anchor.isVisible = false }
        })
        icon.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // 우클릭: isPopupTrigger 외에 눌린 버튼으로도 확인한다.
                if (e.isPopupTrigger || SwingUtilities.isRightMouseButton(e)) {
                    SwingUtilities.invokeLater {
                        // The menu is shown at a y offset equal to minus its preferred height, so
                        // a 120-pixel menu opens 120 pixels above the pointer.
                        anchor.setLocation(e.xOnScreen, e.yOnScreen)
                        anchor.isVisible = true
                        // 포인터 위치에서 위쪽으로 펼친다.
                        menu.show(anchor, 0, -menu.preferredSize.height)
                    }
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    SwingUtilities.invokeLater { onOpen() }
                }
            }
        })
        // trayIcon is set only when the add succeeds, so a failed add leaves install able to
        // retry.
        runCatching { SystemTray.getSystemTray().add(icon) }.onSuccess { trayIcon = icon }
    }

    fun remove() {
        // Removal errors are ignored, and trayIcon is cleared regardless.
        trayIcon?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        trayIcon = null
    }

    /**
     * 알림을 toasts에 추가한다. 최대 4개만 남기고 오래된 것부터 지우며,
     * sound이면 경고음을 낸다.
     */
    fun notify(title: String, body: String, sticky: Boolean = false, sound: Boolean = true) {
        SwingUtilities.invokeLater {
            val id = nextId++
            toasts.add(Toast(id, title, body, sticky))
            // Trims from the front, so adding a fifth toast drops the oldest and leaves four.
            while (toasts.size > 4) toasts.removeAt(0)
            if (sound) Toolkit.getDefaultToolkit().beep()
        }
    }

    /**
     * An unknown or already removed id changes nothing.
     */
    fun dismiss(id: Long) = SwingUtilities.invokeLater { toasts.removeAll { it.id == id } }

    // 항목마다 메뉴 폰트와 여백을 준다. null 항목은 구분선이 된다.
    fun buildMenu(items: List<Pair<String, () -> Unit>?>): JPopupMenu {
        val font = menuFont()
        return JPopupMenu().apply {
            items.forEach { item ->
                if (item == null) {
                    addSeparator()
                } else {
                    add(javax.swing.JMenuItem(item.first).apply {
                        this.font = font
                        // The empty border gives 6 px top and bottom, 10 px left and 24 px right.
                        border = javax.swing.BorderFactory.createEmptyBorder(6, 10, 6, 24)
                        // The action runs when the item is chosen, on the Swing event thread.
                        addActionListener { item.second() }
                    })
                }
            }
        }
    }

    /** 설치된 폰트 중 목록의 첫 한글 폰트를 고르고, 없으면 Dialog를 쓴다. */
    private fun menuFont(): Font {
        val installed = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
            .availableFontFamilyNames.toSet()
        // Names are checked in list order, so if only "Gulim" is installed it is used; if none is
        // installed, the logical Dialog font is used at 14 pt.
        val family = listOf("Malgun Gothic", "맑은 고딕", "Apple SD Gothic Neo", "Noto Sans CJK KR", "Gulim")
            .firstOrNull { it in installed } ?: Font.DIALOG
        return Font(family, Font.PLAIN, 14)
    }
}
