/*
 * Supplies the desktop versions of the settings screen's platform hooks. These are the section
 * list without VOICE, an empty app icon slot and voice pane, a version label from DesktopApp, and
 * a notifications pane whose only working control is the spoken reminders toggle.
 */
package com.syremex.noteplanner.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.syremex.noteplanner.desktop.DesktopApp
import com.syremex.noteplanner.desktop.DesktopTray

/** 데스크톱에서 보여 줄 설정 섹션 — VOICE를 뺀 전부. */
val platformSettingsSections: List<SettingsSection> =
    SettingsSection.entries.filter { it != SettingsSection.VOICE }

@Composable
fun AppIconSetting() {
    // 데스크톱에는 앱 아이콘 설정이 없어 아무것도 그리지 않는다.
}

@Composable
fun settingsVersion(): String =
    "v${DesktopApp.version} · ${DesktopApp.osName}"

/** 알림 섹션: 윈도우 알림 + 음성 읽기 + 할 일 알림 + 집중 종료 알림. */
@Composable
fun NotificationPane() {
    val prefs = LocalPrefs.current
    // collectAsState re-reads prefs.spokenReminders whenever its state changes, so the toggle
    // below always shows the stored value after the toggle writes it.
    val spoken by prefs.spokenReminders.state.collectAsState()
    SettingsGroup("Notifications") {
        // The subtitle depends on DesktopTray.supported, and the empty control lambda leaves this
        // row with no control, as in the two informational rows below.
        SettingRow("윈도우 알림",
            if (DesktopTray.supported) "앱이 켜져 있으면(창을 닫아도 작업 표시줄 트레이에 남아 있음) 정한 시각에 화면 오른쪽 아래에 알림을 띄웁니다. 할 일 알림은 닫을 때까지 남습니다"
            else "이 컴퓨터에서는 알림을 띄울 수 없습니다", {})
        SettingRow("알림을 음성으로 읽기",
            "할 일 알림 때 \"1시간 뒤, 오늘 저녁 7시 15분에 회의 일정이 있습니다\"처럼 윈도우 기본 음성으로 읽어 줍니다",
            { SettingsToggle(spoken) { prefs.spokenReminders.value = it } })
        SettingRow("할 일 알림", "할 일 상세의 알림에서 마감 기준으로 설정합니다", {})
        SettingRow("집중 종료", "집중·휴식이 끝나면 알림으로 알려 줍니다", {})
        SettingsNote("앱을 완전히 끄면(트레이 아이콘 › 끝내기) 알림이 오지 않습니다. 한국어 음성이 없으면 윈도우 설정 › 시간 및 언어 › 음성에서 한국어 음성을 추가하세요.")
    }
}

/** 데스크톱에는 음성 섹션이 없어 아무것도 그리지 않는다. */
@Composable
fun VoicePane(openNotifications: () -> Unit) {}
