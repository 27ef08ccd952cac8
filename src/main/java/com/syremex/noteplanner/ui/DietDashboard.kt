/*
 * The diet dashboard: the plan from the current weight, today's intake against it with the meal
 * buttons and today's meals, today's workout, earlier meals by day, weights against the weekly
 * targets, and the week's workout schedule.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.logic.Diet
import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.DietProfile
import java.util.Locale

/**
 * Everything shown is worked out from the profile and logs on each composition. Weight entries and
 * deletions go straight to the store, while meal and profile editing go out through the callbacks.
 */
@Composable
internal fun DietDashboard(
    p: DietProfile,
    logs: List<DietLog>,
    photos: MealPhotoSources,
    message: String?,
    onNewMeal: () -> Unit,
    onEditMeal: (DietLog) -> Unit,
    onEditProfile: () -> Unit,
) {
    val t = mono()
    val store = LocalStore.current
    val today = Dates.today()
    // The plan below is computed from this weight, so recording a new weight changes every plan
    // figure.
    val kg = Diet.currentWeight(p, logs)
    val plan = Diet.plan(p, kg)
    val intake = Diet.intake(today, logs)
    DietPage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MonoText("식단", size = 18, weight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            MonoButton("프로필 수정", compact = true, onClick = onEditProfile)
        }
        SettingsGroup("계획") {
            Line("현재 몸무게", "${Diet.kg(kg)} → 목표 ${Diet.kg(p.goalWeight)}")
            Line("기초대사량 (BMR)", "${plan.bmr} kcal")
            Line("하루 소모 (TDEE)", "${plan.tdee} kcal")
            Line("하루 섭취 목표", "${plan.intake} kcal")
            // Locale.US keeps the decimal point a dot whatever the default locale is.
            Line("감량", "${Diet.kg(plan.loss)} · ${plan.days}일 · 주 ${"%.1f".format(Locale.US, plan.weeklyLoss)}kg")
            // The workout-day line appears only when the plan has a session with calories.
            if (plan.sessionKcal > 0) Line("운동하는 날", "${plan.sessionMinutes}분 · 약 ${plan.sessionKcal}kcal")
            Line("기간", "${Dates.isoDate(p.startDate)} ~ ${Dates.isoDate(p.endDate)}")
            plan.warnings.forEach { MonoText(it, size = 12, color = t.danger) }
            plan.suggestedEnd?.let { MonoText("권장 종료일: ${Dates.isoDate(it)}", size = 12, color = t.muted) }
        }
        SettingsGroup("오늘 · ${Dates.monthDayKo(today)}") {
            Line("섭취", "$intake / ${plan.intake} kcal")
            Box(Modifier.fillMaxWidth().height(6.dp).background(t.line, RoundedCornerShape(3.dp))) {
                // Share of the target eaten, capped at a full bar: 2400 of 2000 kcal fills it and
                // turns it the danger colour. A zero target shows an empty bar instead of dividing
                // by zero.
                val f = if (plan.intake > 0) (intake.toFloat() / plan.intake).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(if (intake > plan.intake) t.danger else t.accent, RoundedCornerShape(3.dp)))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { DietDashboardButtons(photos, onNewMeal) }
            // message is shown under the meal buttons, in the danger colour.
            message?.let { MonoText(it, size = 12, color = t.danger) }
            Diet.meals(today, logs).forEach { MealRow(it, onEditMeal) }
            // Null when the profile has no workout for today.
            val w = Diet.workout(p, logs, today)
            if (w == null) MonoText("오늘은 할 운동이 없어요", size = 12, color = t.muted)
            else Column {
                MonoText("운동 · ${w.session.title} ${w.minutes}분 (약 ${w.kcal}kcal)", weight = FontWeight.Medium)
                MonoText("${w.note} · 강도 ${w.session.intensity.label}", size = 12, color = t.muted)
                w.session.details.forEach { MonoText("- $it", size = 12, color = t.muted) }
            }
        }
        // Meals only, from days other than today, grouped by start of day with the newest day
        // first; today's meals are already listed above.
        val earlier = logs.filter { it.kind == DietKind.MEAL && Dates.startOfDay(it.date) != today }
            .groupBy { Dates.startOfDay(it.date) }.toSortedMap(compareByDescending { it })
        if (earlier.isNotEmpty()) SettingsGroup("지난 식사") {
            // Only the day keys are used; the intake and meal list are worked out again from all
            // logs for each day.
            earlier.forEach { (day, _) ->
                MonoText("${Dates.monthDayKo(day)} · ${Diet.intake(day, logs)} kcal", size = 12, color = t.muted, weight = FontWeight.SemiBold)
                Diet.meals(day, logs).forEach { MealRow(it, onEditMeal) }
            }
        }
        SettingsGroup("몸무게") {
            var text by remember { mutableStateOf("") }
            // Text that doesn't parse as a number is ignored and left in the field; a saved entry
            // clears it.
            val add = { text.trim().toDoubleOrNull()?.let { store.upsertDietLog(DietLog(kindRaw = DietKind.WEIGHT.raw, weight = it)); text = "" } }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MonoField(text, { text = it }, Modifier.width(140.dp), placeholder = "오늘 몸무게 kg", onEnter = { add() })
                MonoButton("기록", compact = true) { add() }
            }
            val weights = Diet.weights(logs)
            // Each week covers [start, start + 7 days), and the weight shown is the last one in
            // that window in the order Diet.weights returns.
            Diet.weeklyTargets(p).forEachIndexed { i, (start, target) ->
                val next = Dates.addDays(start, 7)
                val got = weights.lastOrNull { it.date in start until next }?.weight
                val now = today in start until next
                // A weight counts as over only when it is above the target and not nearly the
                // same, so a tiny difference isn't flagged.
                val over = got != null && got > target && !Diet.nearlySame(got, target)
                Row {
                    // The week holding today is highlighted.
                    MonoText("${i + 1}주 · ${Dates.mmdd(start)}~", Modifier.width(120.dp), size = 12, color = if (now) t.accent else t.muted)
                    MonoText("목표 ${Diet.kg(target)}", Modifier.width(120.dp), size = 12)
                    MonoText(got?.let { "기록 ${Diet.kg(it)}" } ?: "—", size = 12, color = if (over) t.danger else t.text)
                }
            }
            // Every weight log is listed in reverse of Diet.weights' order, each with its own
            // delete button.
            weights.reversed().forEach { log ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MonoText(Dates.mmddTime(log.date), Modifier.width(120.dp), size = 12, color = t.muted)
                    MonoText(Diet.kg(log.weight), Modifier.weight(1f))
                    MonoButton("삭제", compact = true) { store.deleteDietLog(log.uid) }
                }
            }
        }
        // The week's schedule comes from the profile, the current weight and the plan's session
        // target; each entry pairs a 1-based weekday with a session.
        val week = Diet.weekSchedule(p, kg, plan.sessionTarget)
        if (week.isNotEmpty()) SettingsGroup("이번 주 운동") {
            // Today's weekday, in the same 1-based form, picks out today's session in accent.
            val weekday = Dates.swiftWeekday(today)
            week.forEach { (d, s) ->
                Column {
                    MonoText("${Study.dayNames[d - 1]} · ${s.title} · ${s.minutes}분 · 약 ${s.kcal}kcal",
                        color = if (d == weekday) t.accent else t.text, weight = FontWeight.Medium)
                    MonoText(s.details.joinToString(" / "), size = 11, color = t.muted)
                }
            }
        }
    }
}

/** 끼니 한 줄: 섬네일, 종류·제목, 시각·kcal, 항목. 누르면 편집. */
@Composable
private fun MealRow(log: DietLog, onEdit: (DietLog) -> Unit) {
    val t = mono()
    val store = LocalStore.current
    Row(Modifier.fillMaxWidth().clickable { onEdit(log) }, verticalAlignment = Alignment.CenterVertically) {
        // The thumbnail shows only when the meal has a photo; if the photo can't be read or
        // decoded, the gap is still left.
        if (log.photo.isNotEmpty()) {
            // Collecting the store's version makes the image be read again when stored blobs
            // change.
            val version by BlobStore.version.collectAsState()
            val img = remember(log.photo, version) { BlobStore.read(log.photo)?.let(::decodeImageBitmap) }
            img?.let { Image(it, null, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop) }
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            // Meal label and title, or the item names when the title is blank; blank parts are
            // dropped before joining with " · ".
            MonoText(listOf(log.meal.label, log.title.ifBlank { log.items.joinToString(", ") { it.name } })
                .filter { it.isNotBlank() }.joinToString(" · "), maxLines = 1)
            // Time and total kcal, then each item's name, amount and kcal.
            MonoText("${Dates.time(log.date)} · ${log.kcal} kcal" +
                log.items.joinToString("") { " · ${it.name} ${it.amount} ${it.kcal}" }, size = 11, color = t.muted, maxLines = 2)
        }
        // The delete button sits inside the clickable row; a click on it deletes rather than
        // opening the editor.
        MonoButton("삭제", compact = true) { store.deleteDietLog(log.uid) }
    }
}

@Composable
private fun Line(label: String, value: String) {
    Row {
        // A fixed label width lines values up across rows.
        MonoText(label, Modifier.width(150.dp), color = mono().muted)
        MonoText(value)
    }
}
