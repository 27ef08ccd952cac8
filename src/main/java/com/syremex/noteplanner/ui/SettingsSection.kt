/*
 * Settings sections with their display titles; platformSettingsSections keeps this declaration
 * order.
 */
package com.syremex.noteplanner.ui

/** 설정 화면의 섹션. 데스크톱에서는 platformSettingsSections가 VOICE를 뺀다. */
enum class SettingsSection(val title: String) {
    GENERAL("일반"), TASKS("할 일"), CALENDAR("캘린더"), NOTES("노트"),
    FOCUS("집중"), NOTIFICATIONS("알림"), VOICE("음성"), SYNC("동기화")
}
