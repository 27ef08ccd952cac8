/*
 * The 집중 screen: the pomodoro timer (phase, mm:ss, a progress ring, the session of the cycle,
 * start/pause, reset, skip, the phase chosen while idle and the linked task) beside today's
 * sessions, counted against the daily goal and deletable. Everything goes through FocusTimer.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.focus.FocusPhase
import com.syremex.noteplanner.focus.FocusTimer
import com.syremex.noteplanner.model.Dates

@Composable
fun FocusScreen() {
    val t = mono()
    val ctx = LocalContext.current
    // FocusTimer.get(ctx) is remembered, so recomposition keeps the same timer. Every control
    // below reads the timer's state flow s.
    val timer = remember { FocusTimer.get(ctx) }
    val s by timer.state.collectAsState()
    val store = LocalStore.current
    val data by store.data.collectAsState()
    val goal by LocalPrefs.current.dailyFocusGoal.state.collectAsState()
    var picking by remember { mutableStateOf(false) }
    // Remaining milliseconds are rounded up to whole seconds, so 1 ms shows 00:01 and 59_001 ms
    // shows 01:00. The display reaches 00:00 only at zero.
    val secs = (s.remainingMs + 999) / 1000
    // The FlowRow places the timer and today's list side by side when wide enough, and stacks them
    // otherwise.
    FlowRow(
        Modifier.fillMaxSize().background(t.bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp), verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // 타이머
        Column(Modifier.width(380.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A phase chip acts only while the timer is idle. Taps during a running or paused
                // phase are ignored.
                FocusPhase.entries.forEach { p ->
                    MonoChip(p.koreanLabel, s.phase == p) { if (!s.isActive) timer.select(p) }
                }
            }
            Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                // Each arc is inset by half the stroke width so the whole stroke stays inside the
                // canvas. The track is a full ring, and the accent arc starts at the top (-90°)
                // and sweeps 360 × progress. For example, progress 0.25 draws a quarter ring
                // ending at three o'clock.
                Canvas(Modifier.fillMaxSize().padding(8.dp)) {
                    val w = 10.dp.toPx()
                    val arc = Size(size.width - w, size.height - w)
                    drawArc(t.line, 0f, 360f, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
                    drawArc(t.accent, -90f, 360f * s.progress, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MonoText(s.phase.koreanLabel, size = 14, color = t.muted)
                    MonoText("%02d:%02d".format(secs / 60, secs % 60), size = 44, weight = FontWeight.SemiBold)
                    MonoText("세션 ${s.sessionNumber}/${FocusTimer.SESSIONS_PER_CYCLE}", size = 12, color = t.muted)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All three labels call toggle(). Running shows pause, paused (active but not
                // running) shows continue, and idle shows start.
                MonoButton(if (s.isRunning) "일시정지" else if (s.isActive) "계속" else "시작", primary = true) { timer.toggle() }
                MonoButton("초기화") { timer.reset() }
                MonoButton("건너뛰기") { timer.skip() }
            }
            // 할 일 연결 — 진행 중인 집중에는 바꿀 수 없다(FocusTimer.setTask).
            val locked = s.isActive && s.phase == FocusPhase.FOCUS
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label shows "없음" both when no task is linked and when the linked id is not
                // found in data.
                MonoText("할 일: ${data.task(s.taskId)?.title ?: "없음"}", Modifier.weight(1f, fill = false), maxLines = 1)
                MonoButton(if (picking) "닫기" else "고르기", compact = true, enabled = !locked) { picking = !picking }
                if (s.taskId != null) MonoButton("해제", compact = true, enabled = !locked) { timer.setTask(null) }
            }
            // Checking !locked here hides the list once focus starts, without resetting picking.
            // The list reappears when the lock lifts.
            if (picking && !locked) {
                // Only open tasks can be picked. Projects and finished tasks are left out.
                val open = data.tasks.filter { !it.isProject && !it.isDone }
                Column(
                    Modifier.fillMaxWidth().border(1.dp, t.line, RoundedCornerShape(6.dp)).padding(4.dp),
                ) {
                    if (open.isEmpty()) MonoText("남은 할 일이 없습니다", Modifier.padding(8.dp), color = t.muted)
                    // The linked task is highlighted. Picking a task links it and closes the list.
                    open.forEach { task ->
                        MonoText(task.title.ifEmpty { "제목 없는 할 일" },
                            Modifier.fillMaxWidth().background(if (task.uid == s.taskId) t.sel else t.bg)
                                .clickable { timer.setTask(task.uid); picking = false }.padding(8.dp),
                            maxLines = 1)
                    }
                }
            }
        }
        // 오늘의 세션
        val today = data.sessions.filter { Dates.isToday(it.startDate) }.sortedBy { it.startDate }
        Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MonoText("오늘", size = 16, weight = FontWeight.SemiBold)
            // Total minutes use integer division of summed seconds. For example, 1500 s + 1499 s =
            // 2999 s, which shows as 49분.
            MonoText("${today.size} / ${goal}세션 · 총 ${today.sumOf { it.focusSeconds } / 60}분", color = t.muted)
            Box(Modifier.fillMaxWidth().height(6.dp).background(t.line, RoundedCornerShape(3.dp))) {
                // The fill fraction is clamped to 0..1, so going past the goal still fills the bar
                // exactly. A goal of 0 leaves the bar empty instead of dividing by zero. For
                // example, 3 of 8 sessions fills 0.375.
                val f = if (goal > 0) (today.size.toFloat() / goal).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth(f).height(6.dp).background(t.accent, RoundedCornerShape(3.dp)))
            }
            if (today.isEmpty()) MonoText("아직 끝낸 집중이 없습니다", color = t.muted)
            today.forEach { ses ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    MonoText("${Dates.time(ses.startDate)}–${Dates.time(ses.endDate)}", size = 12, color = t.muted)
                    // The linked task's current title is preferred, and the title stored on the
                    // session is the fallback.
                    MonoText(data.task(ses.taskId)?.title ?: ses.title, Modifier.weight(1f), maxLines = 1)
                    // Minutes are truncated. Sessions that were not completed get a "중단" suffix.
                    MonoText("${ses.focusSeconds / 60}분" + if (ses.completed) "" else " · 중단", size = 12, color = t.muted)
                    // The × deletes the session right away, with no confirmation.
                    MonoText("×", Modifier.clickable { store.deleteSession(ses.uid) }.padding(horizontal = 6.dp), size = 15, color = t.muted)
                }
            }
        }
    }
}
