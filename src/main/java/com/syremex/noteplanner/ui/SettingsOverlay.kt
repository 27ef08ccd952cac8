/*
 * The 설정 overlay: platformSettingsSections by title in a side list, the chosen section's pane
 * beside it. The current section is local state; every value lives in Prefs.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The chosen section is held with remember. It resets to the first entry of
 * platformSettingsSections whenever the overlay enters composition. The panes read and write their
 * own values.
 */
@Composable
fun SettingsOverlay() {
    val t = mono()
    // first() throws on an empty list, so platformSettingsSections must hold at least one section.
    var section by remember { mutableStateOf(platformSettingsSections.first()) }
    Row(Modifier.fillMaxSize().background(t.bg)) {
        Column(Modifier.width(168.dp).fillMaxHeight().background(t.side).padding(10.dp)) {
            MonoText("설정", Modifier.padding(8.dp), size = 16, weight = FontWeight.Bold)
            platformSettingsSections.forEach { s ->
                val on = s == section
                MonoText(s.title,
                    Modifier.fillMaxWidth().background(if (on) t.sel else Color.Transparent, RoundedCornerShape(6.dp))
                        .clickable { section = s }.padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (on) t.text else t.muted, weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
        // The pane takes all width left beside the 168 dp side list. A single scroll state is
        // remembered at this spot for every pane, so switching sections keeps the current scroll
        // offset as far as the new pane is tall enough.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp)) {
            when (section) {
                SettingsSection.GENERAL -> SettingsGeneralPane()
                SettingsSection.TASKS -> SettingsTasksPane()
                SettingsSection.CALENDAR -> SettingsCalendarPane()
                SettingsSection.NOTES -> NotesPane()
                SettingsSection.FOCUS -> SettingsFocusPane()
                SettingsSection.NOTIFICATIONS -> NotificationPane()
                // VoicePane gets a callback that switches this overlay to the notifications
                // section.
                SettingsSection.VOICE -> VoicePane { section = SettingsSection.NOTIFICATIONS }
                SettingsSection.SYNC -> SyncPane()
            }
        }
    }
}
