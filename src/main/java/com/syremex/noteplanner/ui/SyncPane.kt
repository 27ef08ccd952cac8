/*
 * The settings' SYNC section: signing in or creating an account on the sync server (with the id
 * check), finishing a forced password change, and, once signed in, the account's name, the sync
 * phase and last time, "sync now", the payment notice, the AI status, password change, sign-out
 * and account deletion. Server calls run in the pane's scope; their errors show as text.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.sync.SyncPhase
import kotlinx.coroutines.launch

/** 동기화 섹션. */
@Composable
fun SyncPane() {
    val sync = LocalSync.current
    val account by sync.account.collectAsState()
    val pending by sync.pendingLogin.collectAsState()
    // The pane's coroutine scope, busy flag and message are shared by every form below through the
    // call function.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // 서버 호출 하나: 도는 동안 버튼을 막고, 실패하면 그 문구를 보인다.
    fun call(done: String? = null, block: suspend () -> Unit) {
        // Only one server call runs at a time; a second request while one is running is dropped
        // without any message.
        if (busy) return
        busy = true
        // The old message is cleared before the new call starts, so an earlier error does not stay
        // on screen while the call runs.
        message = null
        scope.launch {
            // On success the message becomes done; a null done shows no text. On failure it
            // becomes the error's text from errorText.
            message = runCatching { block() }.fold({ done }, { errorText(it) })
            // busy is cleared after either outcome, which enables the buttons again.
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A pending login is checked first, so a forced password change shows even when an account
        // value exists. With no pending login and no account the sign-in form shows; otherwise the
        // signed-in view does.
        when {
            pending != null -> PendingPassword(busy, ::call)
            account == null -> SignInForm(busy, ::call)
            else -> SignedIn(busy, ::call)
        }
        // A single message line serves whichever form is showing, below it.
        message?.let { MonoText(it, size = 12, color = mono().muted) }
        SettingsNote("서버: ${sync.serverUrl}")
    }
}

@Composable
private fun SignInForm(busy: Boolean, call: (String?, suspend () -> Unit) -> Unit) {
    val sync = LocalSync.current
    var create by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var idNote by remember { mutableStateOf<String?>(null) }
    // A single submit serves both modes. The create flag picks sign-in or account creation, and
    // the name is passed either way. It gives no success text, because the view changes through
    // the account and pending flows.
    val submit = { call(null) { sync.signIn(email, password, create, name) } }
    SettingsGroup(if (create) "계정 만들기" else "로그인") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MonoChip("로그인", !create) { create = false }
            MonoChip("계정 만들기", create) { create = true }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing the id clears the result of an earlier id check, so that result never shows
            // for a different id.
            MonoField(email, { email = it; idNote = null }, Modifier.weight(1f), placeholder = "아이디(이메일)")
            if (create) MonoButton("중복 확인", enabled = !busy && email.isNotBlank()) {
                // The id check sends the trimmed email, and its result's message is shown under
                // the field as a note.
                call(null) { idNote = sync.checkId(email.trim()).message }
            }
        }
        idNote?.let { SettingsNote(it) }
        if (create) MonoField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = "이름(선택)")
        // Pressing Enter in the password field runs the same submit as the button. The call's busy
        // guard still blocks a second request.
        MonoField(password, { password = it }, Modifier.fillMaxWidth(), placeholder = "비밀번호", password = true, onEnter = submit)
        MonoButton(if (create) "계정 만들고 로그인" else "로그인", primary = true,
            enabled = !busy && email.isNotBlank() && password.isNotEmpty(), onClick = submit)
        SettingsNote("로그인하면 할 일·노트·집중 기록·식단이 이 계정으로 동기화됩니다.")
    }
}

@Composable
private fun PendingPassword(busy: Boolean, call: (String?, suspend () -> Unit) -> Unit) {
    val sync = LocalSync.current
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    SettingsGroup("비밀번호 변경 필요") {
        SettingsNote("로그인을 마치려면 비밀번호를 바꾸세요.")
        MonoField(current, { current = it }, Modifier.fillMaxWidth(), placeholder = "지금 비밀번호", password = true)
        MonoField(next, { next = it }, Modifier.fillMaxWidth(), placeholder = "새 비밀번호", password = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the new password has to be non-empty for this button; the current password
            // field may be left empty.
            MonoButton("바꾸고 로그인", primary = true, enabled = !busy && next.isNotEmpty()) {
                call(null) { sync.changePassword(current, next) }
            }
            // Cancelling also goes through call, so it waits out any running server call and shows
            // its error if it fails.
            MonoButton("취소", enabled = !busy) { call(null) { sync.cancelPendingLogin() } }
        }
    }
}

@Composable
private fun SignedIn(busy: Boolean, call: (String?, suspend () -> Unit) -> Unit) {
    val t = mono()
    val sync = LocalSync.current
    // The account is read again here, and nothing is composed if it has become null since the
    // parent chose this view.
    val account = sync.account.collectAsState().value ?: return
    val phase by sync.phase.collectAsState()
    val lastSync by sync.lastSyncDate.collectAsState()
    val paymentRequired by sync.paymentRequired.collectAsState()
    val ai by sync.ai.collectAsState()
    // The name draft is keyed on the stored name, so a saved or synced name replaces what was
    // typed.
    var name by remember(account.name) { mutableStateOf(account.name.orEmpty()) }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var deletePassword by remember { mutableStateOf("") }
    // The AI status is fetched on entering this view and again whenever the signed-in email
    // changes. This runs outside call, so it neither sets busy nor shows a message.
    LaunchedEffect(account.email) { sync.refreshAI() }

    SettingsGroup("계정") {
        SettingRow(account.email, account.name?.takeIf { it.isNotBlank() } ?: "이름 없음", {})
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MonoField(name, { name = it }, Modifier.weight(1f), placeholder = "이름")
            MonoButton("이름 저장", enabled = !busy) { call("이름을 바꿨습니다") { sync.setName(name) } }
        }
    }
    SettingsGroup("동기화") {
        val state = when (val p = phase) {
            SyncPhase.Idle -> "대기 중"
            SyncPhase.Syncing -> "동기화 중…"
            is SyncPhase.Failed -> "실패: ${p.message}"
        }
        // The sync button is disabled only while a sync is running, not by busy; a click during
        // another call is still dropped by call's guard.
        SettingRow("상태", state, { MonoButton("지금 동기화", enabled = phase != SyncPhase.Syncing) { call(null) { sync.syncNow() } } })
        SettingRow("마지막 동기화", lastSync?.let { Dates.mmddTime(it) } ?: "아직 없음", {})
        // This notice shows only while the payment flag is set.
        if (paymentRequired) MonoText("결제가 필요한 계정입니다. 결제가 확인될 때까지 5분마다만 다시 시도합니다.", size = 12, color = t.danger)
    }
    SettingsGroup("AI 사진 분석") {
        val status = ai
        // No status yet reads as unknown; an allowed status shows today's remaining count, and a
        // disallowed one shows the subscriber-only text.
        SettingRow(
            if (status?.allowed == true) "사용 가능" else "사용할 수 없음",
            status?.let { if (it.allowed) "오늘 ${it.remaining}회 남음" else "구독자만 쓸 수 있어요" } ?: "상태를 모릅니다",
            { MonoButton("새로 고침", enabled = !busy) { call(null) { sync.refreshAI() } } },
        )
    }
    SettingsGroup("비밀번호 변경") {
        MonoField(current, { current = it }, Modifier.fillMaxWidth(), placeholder = "지금 비밀번호", password = true)
        MonoField(next, { next = it }, Modifier.fillMaxWidth(), placeholder = "새 비밀번호", password = true)
        MonoButton("비밀번호 바꾸기", enabled = !busy && next.isNotEmpty()) {
            // Both fields are cleared only after changePassword returns. A failed change throws
            // first, so the typed passwords stay for another try.
            call("비밀번호를 바꿨습니다") { sync.changePassword(current, next); current = ""; next = "" }
        }
    }
    SettingsGroup("로그아웃 · 계정 삭제") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MonoButton("로그아웃", enabled = !busy) { call(null) { sync.signOut() } }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MonoField(deletePassword, { deletePassword = it }, Modifier.width(220.dp), placeholder = "비밀번호", password = true)
            // Deleting the account needs a non-empty password in this field.
            MonoButton("계정 삭제", enabled = !busy && deletePassword.isNotEmpty()) { call(null) { sync.deleteAccount(deletePassword) } }
        }
        SettingsNote("계정을 지우면 서버의 기록과 그림이 모두 지워집니다. 이 컴퓨터의 데이터는 남습니다.")
    }
}
