/*
 * The meal editor: meal type, title, food rows (typed or picked from Diet.commonFoods) or a kcal
 * figure alone, the photo with the estimate's state, and save/delete. mealLog turns a draft into
 * the MEAL DietLog it saves, keeping the uid of the meal it edits.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.logic.Diet
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.MealItem
import com.syremex.noteplanner.model.MealType
import com.syremex.noteplanner.model.newId

/** 초안을 저장할 MEAL 기록으로. 고치는 끼니면 같은 uid. */
internal fun mealLog(d: MealDraft): DietLog = DietLog(
    uid = d.existing?.uid ?: newId(), kindRaw = DietKind.MEAL.raw, date = d.date, kcal = d.total,
    title = d.title.trim(), items = d.items, mealRaw = d.meal.raw, carbsG = d.carbs, proteinG = d.protein,
    fatG = d.fat, source = d.source, comment = d.comment, photo = d.photoId,
    createdAt = d.existing?.createdAt ?: Dates.now(),
)

/**
 * The caller owns the draft and gets meal type and title changes through onChange. The food rows
 * and manual kcal text live here and are merged into current on every recomposition.
 */
@Composable
internal fun MealEditor(draft: MealDraft, onChange: (MealDraft) -> Unit, analyzing: Boolean, message: String?, onClose: () -> Unit) {
    val t = mono()
    val store = LocalStore.current
    val ai by LocalSync.current.ai.collectAsState()
    // Rows and the kcal text are typed here; an estimate (new items, source "ai") starts them again.
    val rows = remember(draft.items, draft.source) { draft.items.map { FoodRow(it.name, it.amount, "${it.kcal}") }.toMutableStateList() }
    // A manual kcal of 0 shows as an empty field instead of "0".
    var manual by remember(draft.items, draft.source) { mutableStateOf(if (draft.manualKcal > 0) "${draft.manualKcal}" else "") }
    var showFoods by remember { mutableStateOf(false) }
    // Rows with a blank name are dropped. A kcal entry that does not parse counts as 0, so "3OO"
    // contributes nothing.
    val items = rows.filter { it.name.isNotBlank() }.map { MealItem(it.name.trim(), it.amount.trim(), it.kcal.trim().toIntOrNull() ?: 0) }
    // current is what the total line shows and what save stores. Editing the typed rows therefore
    // never calls onChange.
    val current = draft.copy(items = items, manualKcal = manual.trim().toIntOrNull() ?: 0)

    DietPage {
        MonoText(if (draft.existing == null) "식사 추가" else "식사 수정", size = 18, weight = FontWeight.Bold)
        MonoText(Dates.monthDayKo(draft.date) + " " + Dates.time(draft.date), size = 12, color = t.muted)
        if (draft.hasPhoto) {
            // Bytes still in memory from a fresh photo are used first; otherwise the image is read
            // from BlobStore by photoId. The result is remembered per bytes and id, so decoding is
            // not repeated on each recomposition. If reading or decoding gives null, no image is
            // shown.
            val img = remember(draft.photoBytes, draft.photoId) { (draft.photoBytes ?: BlobStore.read(draft.photoId))?.let(::decodeImageBitmap) }
            img?.let { Image(it, "식사 사진", Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) }
            if (analyzing) MonoText("사진 분석 중…", size = 12, color = t.muted)
            // The remaining AI count appears only when the status is known and analysis is
            // allowed.
            ai?.takeIf { it.allowed }?.let { MonoText("오늘 남은 AI 분석 ${it.remaining}회", size = 11, color = t.muted) }
        }
        message?.let { MonoText(it, size = 12, color = t.danger) }
        // The range, macros and comment come from the estimate, so they are shown only for drafts
        // with source "ai".
        if (draft.source == "ai") {
            draft.range?.let { MonoText("AI 추정 $it" + (draft.confidence?.let { c -> " · 신뢰도 $c" } ?: ""), size = 12, color = t.muted) }
            MonoText("탄수화물 ${draft.carbs}g · 단백질 ${draft.protein}g · 지방 ${draft.fat}g", size = 12, color = t.muted)
            if (draft.comment.isNotBlank()) MonoText(draft.comment, size = 12, color = t.muted)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Changing the meal type copies the draft but leaves items and source unchanged. The
            // remember keys above therefore stay the same, and the typed rows are kept.
            MealType.entries.forEach { m -> MonoChip(m.label, draft.meal == m) { onChange(draft.copy(meal = m)) } }
        }
        MonoField(draft.title, { onChange(draft.copy(title = it)) }, Modifier.width(360.dp), placeholder = "제목 (예: 점심 도시락)")
        SettingsGroup("음식") {
            rows.forEachIndexed { i, r ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MonoField(r.name, { rows[i] = r.copy(name = it) }, Modifier.weight(1f), placeholder = "이름")
                    MonoField(r.amount, { rows[i] = r.copy(amount = it) }, Modifier.width(120.dp), placeholder = "양")
                    MonoField(r.kcal, { rows[i] = r.copy(kcal = it) }, Modifier.width(80.dp), placeholder = "kcal")
                    // Deleting a row removes the index captured in this composition.
                    MonoButton("×", compact = true) { rows.removeAt(i) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MonoButton("항목 추가", compact = true) { rows.add(FoodRow("", "", "")) }
                MonoButton(if (showFoods) "자주 먹는 음식 닫기" else "자주 먹는 음식", compact = true) { showFoods = !showFoods }
            }
            if (showFoods) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A common food is added as a new row, with its kcal as text so it can still be
                // edited.
                Diet.commonFoods.forEach { f -> MonoChip("${f.name} ${f.kcal}", false) { rows.add(FoodRow(f.name, f.amount, "${f.kcal}")) } }
            }
            // The kcal-only field is shown only while no row has a name. A value typed there stays
            // in current.manualKcal after the field is hidden.
            if (items.isEmpty()) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MonoText("항목 없이 kcal만", size = 12, color = t.muted)
                MonoField(manual, { manual = it }, Modifier.width(100.dp), placeholder = "kcal")
            }
        }
        MonoText("합계 ${current.total} kcal", weight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving goes through current, not draft, so the typed rows and kcal are what mealLog
            // stores.
            MonoButton("저장", primary = true) { store.upsertDietLog(mealLog(current)); onClose() }
            MonoButton("취소", onClick = onClose)
            // Delete exists only for a meal that is already saved, and removes it by its uid.
            draft.existing?.let { MonoButton("삭제") { store.deleteDietLog(it.uid); onClose() } }
        }
    }
}
