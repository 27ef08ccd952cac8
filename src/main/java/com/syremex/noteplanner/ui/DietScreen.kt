/*
 * The 식단 screen: the profile form while there is no profile (or while it is edited), else the
 * dashboard; a meal being edited covers both. A picked photo starts a meal with its thumbnail
 * stored in BlobStore and asks the sync server for an estimate, which fills the meal when it is
 * food; a refusal or error shows as a message.
 */
package com.syremex.noteplanner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.logic.Diet
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun DietScreen() {
    val store = LocalStore.current
    val sync = LocalSync.current
    val data by store.data.collectAsState()
    val p = Diet.profile(data)
    val scope = rememberCoroutineScope()
    var editingProfile by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf<MealDraft?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    val photos = rememberMealPhotoSources { bytes ->
        val (thumb, forAI) = mealPhotoPair(bytes)
        if (thumb == null || forAI == null) {
            message = "사진을 읽을 수 없어요."
            return@rememberMealPhotoSources
        }
        val id = BlobStore.put(thumb)
        draft = MealDraft(photoBytes = thumb, photoId = id)
        message = null
        analyzing = true
        scope.launch {
            // coroutineScope keeps a failed request from cancelling the screen's scope.
            runCatching { coroutineScope { awaitEstimate(async { analyzeMealRequest(sync, forAI) }) } }
                .onSuccess { est ->
                    val d = draft?.takeIf { it.photoId == id }
                    if (est.isFood && d != null) draft = d.applying(est) else if (!est.isFood) message = est.comment
                }
                .onFailure { message = errorText(it) }
            analyzing = false
        }
    }

    Box(Modifier.fillMaxSize().background(mono().bg)) {
        val d = draft
        when {
            d != null -> {
                BackHandler { draft = null; message = null }
                MealEditor(d, { draft = it }, analyzing, message, onClose = { draft = null; message = null })
            }
            p == null || editingProfile -> {
                BackHandler(enabled = p != null) { editingProfile = false }
                DietSetup(p) { editingProfile = false }
            }
            else -> DietDashboard(
                p, data.dietLogs, photos, message,
                onNewMeal = { message = null; draft = MealDraft() },
                onEditMeal = { message = null; draft = MealDraft.of(it) },
                onEditProfile = { editingProfile = true },
            )
        }
    }
}

/** 식단 화면의 스크롤되는 한 쪽: 가운데 정렬된 세로 목록. */
@Composable
internal fun DietPage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { content() }
    }
}
