/*
 * The common window content: a tab bar over MainTab with search and settings buttons, the chosen
 * tab's screen below it, and the search or settings overlay over the body while either is open.
 * The notes filter and NotesNav live here because notes, task detail and search share them.
 */
package com.syremex.noteplanner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.ui.CalendarScreen
import com.syremex.noteplanner.ui.DietScreen
import com.syremex.noteplanner.ui.FocusScreen
import com.syremex.noteplanner.ui.LayoutClass
import com.syremex.noteplanner.ui.LocalStore
import com.syremex.noteplanner.ui.LocalUi
import com.syremex.noteplanner.ui.MainTab
import com.syremex.noteplanner.ui.MonoButton
import com.syremex.noteplanner.ui.MonoText
import com.syremex.noteplanner.ui.NotesFilter
import com.syremex.noteplanner.ui.NotesNav
import com.syremex.noteplanner.ui.NotesScreen
import com.syremex.noteplanner.ui.PlatformBanner
import com.syremex.noteplanner.ui.PlatformEffects
import com.syremex.noteplanner.ui.SearchOverlay
import com.syremex.noteplanner.ui.SettingsOverlay
import com.syremex.noteplanner.ui.TasksScreen
import com.syremex.noteplanner.ui.mono
import com.syremex.noteplanner.voice.VoiceShortcutNavigator

/** 이 너비보다 좁으면 폰 레이아웃. */
private val PHONE_BREAKPOINT = 700.dp

/** 앱 화면 전체. */
@Composable
fun App() {
    val t = mono()
    val store = LocalStore.current
    val ui = LocalUi.current
    // Held here rather than in NotesScreen, which leaves composition when another tab is chosen.
    // That way the filter survives tab switches and search can change it.
    var notesFilter by remember { mutableStateOf<NotesFilter>(NotesFilter.All) }
    // Both run whichever tab is shown.
    PlatformEffects()
    VoiceShortcutNavigator()
    BoxWithConstraints(Modifier.fillMaxSize().background(t.bg)) {
        // Decided from the window's own width on each measure, e.g. 699dp gives PHONE and 700dp
        // gives TABLET.
        val layout = if (maxWidth < PHONE_BREAKPOINT) LayoutClass.PHONE else LayoutClass.TABLET
        // Built once per store and ui. It gets a setter and a getter for the filter instead of its
        // value, so it always sees the current one. The phone flag is set again on every
        // recomposition because the layout can change while the same NotesNav is kept.
        val nav = remember(store, ui) { NotesNav(store, ui, { notesFilter = it }, { notesFilter }) }
            .also { it.phone = layout == LayoutClass.PHONE }
        Column(Modifier.fillMaxSize()) {
            PlatformBanner()
            TabBar()
            // Takes all the height left under the banner and tab bar; the overlays come after the
            // tab screen in this Box, so they draw over it.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Only the selected tab's screen is composed, so state kept inside a screen is
                // lost when leaving its tab.
                when (ui.tab) {
                    MainTab.CALENDAR -> CalendarScreen()
                    MainTab.TASKS -> TasksScreen(nav, layout)
                    MainTab.NOTES -> NotesScreen(nav, notesFilter, { notesFilter = it }, layout)
                    MainTab.FOCUS -> FocusScreen()
                    MainTab.DIET -> DietScreen()
                }
                // The BackHandler exists only while the overlay is open. Being composed after the
                // tab screen, it takes back presses before the screen's own handlers.
                if (ui.showSearch) {
                    BackHandler { ui.showSearch = false }
                    SearchOverlay(nav)
                }
                if (ui.showSettings) {
                    BackHandler { ui.showSettings = false }
                    SettingsOverlay()
                }
            }
        }
    }
}

@Composable
private fun TabBar() {
    val t = mono()
    val ui = LocalUi.current
    Row(
        Modifier.fillMaxWidth().background(t.side).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab looks selected only while no overlay is open, so the bar never marks a tab that is
        // hidden behind search or settings.
        MainTab.entries.forEach { tab ->
            val selected = ui.tab == tab && !ui.showSettings && !ui.showSearch
            Column(
                Modifier.clickable {
                    ui.showSettings = false
                    ui.showSearch = false
                    ui.tab = tab
                }.padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MonoText(tab.title, size = 14, color = if (selected) t.text else t.muted,
                    weight = if (selected) FontWeight.Bold else FontWeight.Normal)
                Spacer(Modifier.height(4.dp))
                // Unselected tabs paint the underline in the bar colour, keeping the same height
                // so labels don't shift when the selection moves.
                Box(Modifier.width(24.dp).height(2.dp).background(if (selected) t.accent else t.side))
            }
        }
        Spacer(Modifier.weight(1f))
        // Toggles search and always closes settings, so through this bar at most one overlay is
        // open.
        MonoButton("검색", compact = true) {
            ui.showSettings = false
            ui.showSearch = !ui.showSearch
        }
        Spacer(Modifier.width(6.dp))
        MonoButton("설정", compact = true) {
            ui.showSearch = false
            ui.showSettings = !ui.showSettings
        }
    }
    // The divider sits under the Row, not inside it, so the bar's padding does not indent it.
    Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
}
