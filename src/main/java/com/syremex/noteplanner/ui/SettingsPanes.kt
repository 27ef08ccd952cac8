/*
 * The 설정 panes for 일반, 할 일, 캘린더 and 집중. Each control reads its Prefs entry and writes it
 * back at once; theme changes recolour the window through MonoTheme in Main.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.focus.FocusTimer
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.logic.TaskSort
import com.syremex.noteplanner.model.TaskPriority

@Composable
internal fun SettingsGeneralPane() {
    val prefs = LocalPrefs.current
    // Each pref is collected as state, so the selected chip follows a write at once, including one
    // made elsewhere.
    val appearance by prefs.appearance.state.collectAsState()
    val accent by prefs.accent.state.collectAsState()
    val surface by prefs.surface.state.collectAsState()
    SettingsGroup("일반") {
        Choices("화면 모드", "시스템 설정을 따르거나 라이트·다크로 고정합니다",
            listOf("시스템", "라이트", "다크").withIndex().map { it.index to it.value }, appearance) { prefs.appearance.value = it }
        Choices("강조 색", "버튼과 선택 표시의 색", AccentChoice.entries.map { it.raw to it.label }, accent) { prefs.accent.value = it }
        // The subtitle is the detail of the theme currently stored, so it changes as soon as
        // another theme chip is picked.
        Choices("테마", SurfaceTheme.of(surface).detail, SurfaceTheme.entries.map { it.raw to it.label }, surface) { prefs.surface.value = it }
        AppIconSetting()
        // The version row gets an empty control slot.
        SettingRow("버전", settingsVersion(), {})
    }
}

@Composable
internal fun SettingsTasksPane() {
    val prefs = LocalPrefs.current
    val priority by prefs.defaultPriority.state.collectAsState()
    val showCompleted by prefs.showCompleted.state.collectAsState()
    val sort by prefs.taskSort.state.collectAsState()
    SettingsGroup("할 일") {
        Choices("기본 우선순위", "새 할 일에 붙는 우선순위", TaskPriority.entries.map { it.raw to it.label }, priority) { prefs.defaultPriority.value = it }
        // With min 0 and blank -1, clearing the field stores -1 and IntField shows it back as an
        // empty field. An entry of 0 is accepted.
        SettingRow("기본 알림 (분 전)", "마감 몇 분 전에 알릴지 정합니다. 비우면 알림 없음", { IntField(prefs.defaultRemindMinutes, min = 0, blank = -1) })
        SettingRow("완료한 할 일 보기", "목록에 완료한 할 일도 보여 줍니다", { SettingsToggle(showCompleted) { prefs.showCompleted.value = it } })
        Choices("정렬", "할 일 목록의 순서", TaskSort.entries.map { it.raw to sortLabel(it) }, sort) { prefs.taskSort.value = it }
    }
}

@Composable
internal fun SettingsCalendarPane() {
    val prefs = LocalPrefs.current
    val first by prefs.firstWeekday.state.collectAsState()
    SettingsGroup("캘린더") {
        // Stored weekday values run from 1 to 7, and value n is labelled Study.dayNames[n - 1], so
        // dayNames needs at least seven entries.
        Choices("한 주의 시작", "주·월 보기의 첫 요일", (1..7).map { it to Study.dayNames[it - 1] }, first) { prefs.firstWeekday.value = it }
        SettingRow("기본 일정 길이 (분)", "새 시간 일정의 길이", { IntField(prefs.defaultEventMinutes) })
    }
}

@Composable
internal fun SettingsFocusPane() {
    val prefs = LocalPrefs.current
    // The timer is fetched for the current context; the three duration fields below call
    // resetDuration on it after each stored change.
    val timer = FocusTimer.get(LocalContext.current)
    SettingsGroup("집중") {
        SettingRow("집중 (분)", "", { IntField(prefs.focusMinutes) { timer.resetDuration() } })
        SettingRow("짧은 휴식 (분)", "", { IntField(prefs.breakMinutes) { timer.resetDuration() } })
        SettingRow("긴 휴식 (분)", "집중 ${FocusTimer.SESSIONS_PER_CYCLE}번마다", { IntField(prefs.longBreakMinutes) { timer.resetDuration() } })
        // The daily goal uses the default minimum of 1 and runs no follow-up after a save.
        SettingRow("하루 목표 (회)", "하루에 채울 집중 횟수", { IntField(prefs.dailyFocusGoal) })
        SettingsNote("바꾼 시간은 타이머가 멈춰 있을 때 바로 적용됩니다.")
    }
}

/**
 * This is a when expression over TaskSort, so every TaskSort entry must have a label here for the
 * code to compile.
 */
private fun sortLabel(s: TaskSort): String = when (s) {
    TaskSort.PRIORITY -> "우선순위"
    TaskSort.DUE -> "마감일"
    TaskSort.CREATED -> "만든 순서"
}

/** 제목 줄 아래에 칩을 늘어놓은 선택. [options]는 (저장값, 이름). */
@Composable
private fun Choices(title: String, subtitle: String, options: List<Pair<Int, String>>, selected: Int, onPick: (Int) -> Unit) {
    // The title row passes an empty control slot, and the chips go on a wrapping row below it. A
    // chip is on when its stored value equals selected, and a pick hands back that stored value.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingRow(title, subtitle, {})
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (raw, label) -> MonoChip(label, raw == selected) { onPick(raw) } }
        }
    }
}

/** 숫자 입력칸: [min] 이상이면 바로 저장하고 [after]를 부른다. [blank]가 있으면 빈칸이 그 값. */
@Composable
private fun IntField(pref: Prefs.IntPref, min: Int = 1, blank: Int? = null, after: () -> Unit = {}) {
    // The text is remembered per stored value, so any change to the pref resets the field to the
    // new number, and negative values show as an empty field.
    val v by pref.state.collectAsState()
    var text by remember(v) { mutableStateOf(if (v < 0) "" else "$v") }
    MonoField(text, { s ->
        text = s.filter(Char::isDigit)
        // Non-digits are stripped first. An empty field maps to blank, or to nothing when blank is
        // null. Otherwise the number must be at least min; with min 1, "0" is kept as text but not
        // saved. An overflowing entry gives null from toIntOrNull and is not saved.
        val n = if (text.isEmpty()) blank else text.toIntOrNull()?.takeIf { it >= min }
        // A save changes the collected value and so re-keys the text; typing "015" saves 15 and
        // the field then shows "15". Saving the same number again leaves the text as typed.
        if (n != null) { pref.value = n; after() }
    }, Modifier.width(72.dp), placeholder = if (blank != null) "없음" else "")
}
