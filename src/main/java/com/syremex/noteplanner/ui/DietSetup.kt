/*
 * The diet profile form: shown while there is no profile, and again from the dashboard to edit
 * it. Fields start from the stored profile (or the model's defaults with a 12-week end date) and
 * the profile is saved under Diet.PROFILE_ID, the id the daily workout task reads.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.logic.Diet
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietProfile
import java.time.LocalDate

/** 프로필 입력. [p]가 null 이면 처음 설정이다. */
@Composable
internal fun DietSetup(p: DietProfile?, onDone: () -> Unit) {
    val t = mono()
    val store = LocalStore.current
    // When p is null a new profile is built with uid Diet.PROFILE_ID and an end date 84 days (12
    // weeks) after today. base follows p, but the field states below are remembered without a key,
    // so they keep what was typed even if p changes while the form is open.
    val base = remember(p) { p ?: DietProfile(uid = Diet.PROFILE_ID, endDate = Dates.addDays(Dates.today(), 84)) }
    // sex and intensity are kept as MutableState objects, not delegated values, because the chip
    // rows receive the state itself and write to it.
    val sex = remember { mutableStateOf(Diet.Sex.of(base.sexRaw)) }
    val intensity = remember { mutableStateOf(Diet.Intensity.of(base.intensityRaw)) }
    // Numbers and dates are held as text so half-typed input can stay in the fields. They are
    // parsed only in save().
    var birth by remember { mutableStateOf("${base.birthYear}") }
    // num() drops a whole number's ".0", so 72.0 shows as "72".
    var height by remember { mutableStateOf(num(base.heightCm)) }
    var start by remember { mutableStateOf(num(base.startWeight)) }
    var goal by remember { mutableStateOf(num(base.goalWeight)) }
    var end by remember { mutableStateOf(Dates.isoDate(base.endDate)) }
    var activity by remember { mutableStateOf(Diet.Activity.of(base.activityRaw)) }
    var days by remember { mutableStateOf(base.workoutDays.toSet()) }
    // Study.clock turns workoutStart into text, and parseClock turns the edited text back into
    // minutes in save().
    var time by remember { mutableStateOf(Study.clock(base.workoutStart)) }
    // Diet.Workout.of can return null for an unknown raw value, and the form then falls back to
    // WALK.
    var workout by remember { mutableStateOf(Diet.Workout.of(base.workoutRaw) ?: Diet.Workout.WALK) }
    // perDay maps a day number to a workout that replaces the general one for that day. It is
    // seeded from the stored profile, changed by the per-day chips, and merged into the profile
    // only on save.
    val perDay = remember { mutableStateMapOf<Int, Diet.Workout>().apply { putAll(Diet.dayWorkouts(base)) } }
    var makesTasks by remember { mutableStateOf(base.makesTasks) }
    var error by remember { mutableStateOf<String?>(null) }

    fun save() {
        val minutes = parseClock(time.trim())
        // LocalDate.parse accepts only ISO text such as 2025-06-30 and throws on anything else.
        // runCatching turns that throw into null.
        val endMs = runCatching { Dates.ms(LocalDate.parse(end.trim())) }.getOrNull()
        val nums = listOf(height, start, goal).map { it.trim().toDoubleOrNull() }
        val year = birth.trim().toIntOrNull()
        // Checking every entry of nums for null here is what keeps the !! operators below from
        // throwing.
        if (minutes == null || endMs == null || year == null || nums.any { it == null }) {
            error = "숫자와 날짜(예: 2025-06-30), 시각(예: 19:00)을 확인해 주세요."
            return
        }
        // Copying from base keeps the profile fields this form does not edit.
        val profile = base.copy(
            uid = Diet.PROFILE_ID, sexRaw = sex.value.raw, birthYear = year, heightCm = nums[0]!!,
            startWeight = nums[1]!!, goalWeight = nums[2]!!, endDate = endMs, activityRaw = activity.raw,
            workoutDays = days.sorted(), workoutStart = minutes, workoutRaw = workout.raw,
            intensityRaw = intensity.value.raw, makesTasks = makesTasks,
        )
        // Diet.withDayWorkouts is applied after the copy, so the per-day overrides reach the
        // stored profile. onDone() then closes the form.
        store.upsertDietProfile(Diet.withDayWorkouts(profile, perDay))
        onDone()
    }

    DietPage {
        MonoText(if (p == null) "식단 계획 만들기" else "프로필 수정", size = 18, weight = FontWeight.Bold)
        SettingsGroup("몸") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { DietSetupSexChips(sex) }
            SetupField("태어난 해", birth) { birth = it }
            SetupField("키 (cm)", height) { height = it }
            SetupField("시작 몸무게 (kg)", start) { start = it }
            SetupField("목표 몸무게 (kg)", goal) { goal = it }
            SetupField("종료일", end) { end = it }
        }
        SettingsGroup("활동") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Diet.Activity.entries.forEach { a -> MonoChip(a.label, activity == a) { activity = a } }
            }
            MonoText(activity.detail, size = 12, color = t.muted)
        }
        SettingsGroup("운동") {
            MonoText("운동하는 요일", size = 12, color = t.muted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Day numbers are 1-based, since dayNames is indexed with d - 1. Tapping a chip
                // adds the day to the set or removes it.
                Study.weekOrder.forEach { d ->
                    MonoChip(Study.dayNames[d - 1], d in days) { days = if (d in days) days - d else days + d }
                }
            }
            SetupField("시작 시각", time) { time = it }
            MonoText("운동 종류", size = 12, color = t.muted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Diet.Workout.menuOrder.forEach { w -> MonoChip(w.label, workout == w) { workout = w } }
            }
            MonoText("강도", size = 12, color = t.muted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { DietSetupIntensityChips(intensity) }
            MonoText(workout.intensityDetail(intensity.value), size = 12, color = t.muted)
            if (days.isNotEmpty()) {
                MonoText("요일별 운동 (누르면 바뀝니다)", size = 12, color = t.muted)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Study.weekOrder.filter { it in days }.forEach { d ->
                        val w = perDay[d] ?: workout
                        MonoChip("${Study.dayNames[d - 1]} ${w.label}", w != workout) {
                            val order = Diet.Workout.menuOrder
                            // Each tap moves to the next workout in menuOrder and wraps at the
                            // end. With 4 entries, index 3 goes to (3 + 1) % 4 = 0. Overrides for
                            // days that are later deselected stay in perDay.
                            perDay[d] = order[(order.indexOf(w) + 1) % order.size]
                        }
                    }
                }
            }
            SettingRow("할 일 만들기", "운동하는 날 할 일 목록에 오늘의 운동을 넣습니다") {
                SettingsToggle(makesTasks) { makesTasks = it }
            }
        }
        error?.let { MonoText(it, size = 12, color = t.danger) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MonoButton("저장", primary = true) { save() }
            // Cancel exists only when editing. On first setup, saving is the only way out of the
            // form.
            if (p != null) MonoButton("취소", onClick = onDone)
        }
    }
}

/**
 * The label has a fixed width of 130dp so the input fields line up in a column.
 */
@Composable
private fun SetupField(label: String, value: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        MonoText(label, Modifier.width(130.dp), color = mono().muted)
        MonoField(value, onChange, Modifier.width(160.dp))
    }
}

/** 72.0 → "72", 72.5 → "72.5". */
private fun num(x: Double): String = if (x % 1.0 == 0.0) "${x.toLong()}" else "$x"
