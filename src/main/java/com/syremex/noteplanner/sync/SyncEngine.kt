/*
 * Keeps the local AppStore in step with a remote sync service. After local edits or on a
 * one-minute tick, it builds records from a store snapshot and compares each record's hash with
 * the hashes saved at the last sync. It pushes the differences and deletions in batches, pulls
 * remote changes by cursor, merges them into the store, and then saves the new cursor and hashes.
 * The account and the sync state live in two JSON files, and StateFlows publish the phase,
 * account, pending login, last sync time, payment flag and AI status. A login must finish,
 * including any forced password change, before the account is saved and syncing starts.
 */
package com.syremex.noteplanner.sync

import android.content.Context
import android.content.pm.ApplicationInfo
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.BlobStore
import com.syremex.noteplanner.data.writeFileSafely
import com.syremex.noteplanner.ink.NotePages
import com.syremex.noteplanner.model.Dates
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 클라우드 동기화 엔진.
 *  - AppStore 변경 → debounce → store.current에서 레코드 빌드 → 해시 diff →
 *    변경분 push + tombstone → 커서 이동분 pull → merge → 적용 → 새 해시 저장.
 *  - 주기 auto-sync(60초)의 진입점은 syncNow().
 *  - 필기·사진 blob은 본문과 분리해 전송한다.
 */
class SyncEngine(
    internal val store: AppStore,
    private val accountFile: File,
    private val stateFile: File,
    val serverUrl: String = FIXED_SERVER,
) {
    /**
     * SupervisorJob stops one failing launched job from cancelling the ticker or the change
     * collector; Main.immediate runs launched code at once when the caller is already on the main
     * thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * ignoreUnknownKeys lets JSON with extra fields still decode, and encodeDefaults writes every
     * field, including ones left at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _phase = MutableStateFlow<SyncPhase>(SyncPhase.Idle)
    val phase: StateFlow<SyncPhase> = _phase.asStateFlow()
    /**
     * Read once at construction; a missing or unreadable account file yields null, so the engine
     * starts signed out.
     */
    private val _account = MutableStateFlow(loadAccount())
    val account: StateFlow<StoredAccount?> = _account.asStateFlow()
    // 비밀번호 변경이 필요한 로그인은 변경을 마칠 때까지 여기서 대기한다.
    private val _pending = MutableStateFlow<StoredAccount?>(null)
    val pendingLogin: StateFlow<StoredAccount?> = _pending.asStateFlow()
    private val _lastSync = MutableStateFlow(loadState().lastSyncDate)
    val lastSyncDate: StateFlow<Long?> = _lastSync.asStateFlow()
    private val _paymentRequired = MutableStateFlow(false)
    val paymentRequired: StateFlow<Boolean> = _paymentRequired.asStateFlow()
    /**
     * Counts the records plus tombstones sent by the last performSync that reached its end; a
     * failed sync leaves the previous value.
     */
    var lastPushCount = 0
        private set
    private val _ai = MutableStateFlow<AIStatus?>(null)
    val ai: StateFlow<AIStatus?> = _ai.asStateFlow()
    val isSignedIn: Boolean get() = _account.value != null

    private var debounce: Job? = null
    private var ticker: Job? = null
    /**
     * running and resyncRequested together stop syncs from overlapping; see syncNow.
     */
    private var running = false
    private var resyncRequested = false

    /** 백그라운드 주기 동기화 + 변경 감지 감시 시작. */
    fun startAutomaticSync() {
        // The early return makes repeated calls do nothing, so neither the ticker nor the change
        // collector is launched twice.
        if (ticker != null) return
        ticker = scope.launch {
            // Counts ticks. While payment is required, syncNow is called directly on ticks 0, 5,
            // 10 and so on, because scheduleSync refuses to run in that state.
            var minutes = 0
            while (isActive) {
                // 결제가 필요한 동안에는 5분마다만 직접 확인한다.
                if (!_paymentRequired.value) scheduleSync(0)
                else if (minutes % 5 == 0 && isSignedIn) syncNow()
                minutes++
                delay(60_000)
            }
        }
        scope.launch {
            // Each store change restarts the 2.5-second debounce, so a burst of edits produces one
            // sync 2.5 s after the last edit.
            store.changes.collect {
                scheduleSync(2_500)
            }
        }
    }

    /**
     * Cancels any sync scheduled earlier, so only the latest call fires; an afterMs of zero or
     * less syncs without waiting. A sync already under way is not cancelled: it runs to its end,
     * and the new call then becomes its follow-up.
     */
    fun scheduleSync(afterMs: Long) {
        if (!isSignedIn || _paymentRequired.value) return
        debounce?.cancel()
        debounce = scope.launch { if (afterMs > 0) delay(afterMs); withContext(NonCancellable) { syncNow() } }
    }

    // ---- 계정 ----

    suspend fun checkId(id: String): IdCheck = SyncApi(serverUrl).checkId(id)

    /**
     * Email and name are trimmed, but the password is sent as given. When the server sets
     * mustChangePassword, the account waits in pendingLogin, unsaved and unsynced, until
     * changePassword succeeds.
     */
    suspend fun signIn(email: String, password: String, createAccount: Boolean = false, name: String = "") {
        val res = SyncApi(serverUrl).authenticate(createAccount, email.trim(), password, name.trim())
        val acc = StoredAccount(res.token, res.user.email, res.user.id, serverUrl, res.user.accountToken, res.user.name)
        if (res.user.mustChangePassword == true) {
            _pending.value = acc
            _phase.value = SyncPhase.Idle
            return
        }
        finishSignIn(acc)
    }

    /** 표시 이름 변경. */
    suspend fun setName(name: String) {
        // Does nothing when signed out; only the name the server returns is stored.
        val acc = _account.value ?: return
        val user = SyncApi(acc.server, acc.token).setName(name.trim())
        val updated = acc.copy(name = user.name)
        saveAccount(updated)
        _account.value = updated
    }

    suspend fun changePassword(current: String, newPassword: String) {
        // A pending login takes priority over the signed-in account. If the server call throws,
        // the pending login stays in place. For an account that is already signed in, nothing else
        // changes after success.
        val target = _pending.value ?: _account.value ?: return
        SyncApi(target.server, target.token).changePassword(current, newPassword)
        if (_pending.value == null) return
        _pending.value = null
        finishSignIn(target)
    }

    suspend fun cancelPendingLogin() {
        _pending.value?.let {
            // Logout is best-effort, so the pending login is always cleared.
            try { SyncApi(it.server, it.token).logout() } catch (_: Throwable) {}
        }
        _pending.value = null
    }

    private suspend fun finishSignIn(acc: StoredAccount) {
        // A different user or server gets a fresh state, so a cursor or hashes from another
        // account are never reused; the same account keeps its cursor and pulls only newer
        // changes.
        var state = loadState()
        // 다른 계정이나 서버면 커서·해시를 처음부터 시작한다.
        if (state.userID != acc.userID || state.server != acc.server) {
            state = SyncState(userID = acc.userID, server = acc.server)
            saveState(state)
        }
        saveAccount(acc)
        _account.value = acc
        _lastSync.value = state.lastSyncDate
        _phase.value = SyncPhase.Idle
        _paymentRequired.value = false
        // The payment flag was cleared just above; this first sync sets it again if the server
        // still demands payment.
        syncNow()
    }

    suspend fun signOut() {
        _account.value?.let {
            try { SyncApi(it.server, it.token).logout() } catch (_: Throwable) {} // 로컬 정리 우선.
        }
        // sync-state.json is kept, so signing back into the same account resumes from the stored
        // cursor.
        clearAccount()
        _phase.value = SyncPhase.Idle
    }

    suspend fun deleteAccount(password: String) {
        val acc = _account.value ?: return
        // The server call runs first, so if it throws, for example on a wrong password, the local
        // account and state stay untouched.
        SyncApi(acc.server, acc.token).deleteAccount(password)
        saveState(SyncState())
        clearAccount()
        _phase.value = SyncPhase.Idle
    }

    // ---- AI ----

    suspend fun refreshAI() {
        val acc = _account.value ?: return
        // Failures are ignored and the previous AI status is kept.
        runCatching { SyncApi(acc.server, acc.token).me() }
            .onSuccess { _ai.value = it.ai }
    }

    suspend fun analyzeMeal(jpeg: ByteArray, note: String = ""): MealEstimate {
        val acc = _account.value ?: throw SyncError.Unauthorized("AI 사진 분석은 로그인한 구독자만 쓸 수 있어요.")
        try {
            val res = SyncApi(acc.server, acc.token).analyzeMeal(jpeg, note)
            _ai.value = res.ai
            return res.meal
        } catch (e: SyncError.PaymentRequired) {
            // Sets the first field of the current status to false, or creates one if there is
            // none, then rethrows so the caller sees the payment error.
            _ai.value = _ai.value?.copy(false) ?: AIStatus(false)
            throw e
        }
    }

    private fun clearAccount() {
        _ai.value = null
        saveAccount(null)
        _account.value = null
        // Clearing the payment flag lets scheduleSync work again after the next sign-in.
        _paymentRequired.value = false
    }

    // ---- 동기화 ----

    suspend fun syncNow() {
        val acc = _account.value ?: return
        // A call made during a running sync only records the request. The running sync then starts
        // one more sync when it ends, so any number of overlapping calls collapse into one
        // follow-up.
        if (running) { resyncRequested = true; return }
        running = true
        _phase.value = SyncPhase.Syncing
        try {
            performSync(acc)
            _paymentRequired.value = false
            _phase.value = SyncPhase.Idle
        } catch (e: SyncError.PaymentRequired) {
            // Payment required is not a failure: the phase returns to Idle and the flag blocks
            // scheduleSync until a later sync succeeds.
            _paymentRequired.value = true; _phase.value = SyncPhase.Idle
        } catch (e: SyncError.Unauthorized) {
            // The server rejected the token, so the account is cleared locally and the user must
            // sign in again.
            clearAccount(); _phase.value = SyncPhase.Failed(e.message ?: "다시 로그인하세요.")
        } catch (e: CancellationException) {
            // This must come before the generic Exception catch, since CancellationException is an
            // Exception; it is rethrown so cancellation still propagates.
            _phase.value = SyncPhase.Idle; throw e
        } catch (e: Exception) {
            _phase.value = SyncPhase.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            running = false
        }
        // Runs after finally has cleared running, so the follow-up sync is not itself deferred.
        if (resyncRequested) { resyncRequested = false; syncNow() }
    }

    private suspend fun performSync(acc: StoredAccount) {
        val api = SyncApi(acc.server, acc.token)
        val state = loadState()
        // 레코드 빌드·해시는 UI가 얼지 않도록 Default에서.
        val snapshot = store.current
        // The snapshot is taken before switching threads, so records are built from one consistent
        // store state.
        val local = withContext(Dispatchers.Default) { snapshotLocal(snapshot) }

        // ── diff → push ──
        val changes = ArrayList<SyncRecord>()
        val pushed = HashMap<String, String?>()   // "type:id" → hash (null = tombstone)
        for ((key, rec) in local) {
            // New keys (absent from hashes) and changed hashes are pushed; for example, a saved
            // "note:7"→"a" against a local hash "b" pushes note 7.
            if (state.hashes[key] != rec.hash) { changes.add(rec.record); pushed[key] = rec.hash }
        }
        val now = Dates.now().toDouble()
        // A key saved last time but not built now was deleted locally. For example, "dietlog:3"
        // becomes the tombstone SyncRecord("dietlog", "3", now, true, null); limit = 2 keeps any
        // colons inside the id, and keys without a colon are skipped and stay in the hashes.
        for (key in state.hashes.keys) {
            if (key !in local) {
                val parts = key.split(":", limit = 2)
                if (parts.size == 2) {
                    changes.add(SyncRecord(parts[0], parts[1], now, true, null))
                    pushed[key] = null
                }
            }
        }

        // If the blob upload throws, nothing has been pushed yet and the state is not saved, so
        // the next sync repeats the whole diff.
        uploadBlobs(api, changes)

        // ── pull (페이징) ──
        var cursor = state.cursor
        val remote = ArrayList<SyncRecord>()
        var pending = changes.toList()
        // do-while sends at least one request even when there is nothing to push, so remote
        // changes are still pulled. Each response's cursor feeds the next request, and the loop
        // runs until all batches are sent and the server reports no more.
        do {
            val batch = takeBatch(pending)
            pending = pending.drop(batch.size)
            val res = api.sync(cursor, batch)
            remote.addAll(res.changes)
            cursor = res.cursor
        } while (pending.isNotEmpty() || res.hasMore)

        // ── merge ──
        val (merged, applied) = SyncMapper.apply(remote, store.current)
        if (applied.isNotEmpty()) store.update(true) { merged }

        // ── 새 해시 ──
        // 적용한 엔티티는 적용 후 저장된 상태 기준으로 해시를 다시 계산한다.
        val newHashes = HashMap(state.hashes)
        for ((key, hash) in pushed) {
            if (hash == null) newHashes.remove(key) else newHashes[key] = hash
        }
        // applied가 비면 레코드 재빌드를 건너뛴다.
        val postApply = store.current
        // Applied entities are rehashed from the updated store, so the next diff does not push
        // back what was just received. A key missing after apply, such as an entity removed by a
        // remote tombstone, is dropped from the hashes.
        val appliedRecords = if (applied.isEmpty()) emptyMap() else withContext(Dispatchers.Default) { snapshotApplied(postApply) }
        for (key in applied) {
            val h = appliedRecords[key]?.hash
            if (h == null) newHashes.remove(key) else newHashes[key] = h
        }

        // ── 적용한 엔티티가 있으면 sync 당 1회 후처리(IO). ──
        if (applied.isNotEmpty()) {
            withContext(Dispatchers.IO) { saveSyncStore(this@SyncEngine) }
        }

        val syncedAt = Dates.now()
        // The cursor and hashes are saved only after push, pull and merge have all succeeded.
        saveState(state.copy(cursor = cursor, hashes = newHashes, lastSyncDate = syncedAt))
        lastPushCount = changes.size
        _lastSync.value = syncedAt
        try { downloadBlobs(api) } catch (_: Throwable) {} // blob 미복원이 동기화를 막지 않게.
        store.migratePages()               // 병합/적용된 필기를 페이지 모델로.
    }

    /** 레코드 수와 대략의 바이트 상한 안에서 앞쪽부터 한 묶음(최소 1건)을 고른다. */
    private fun takeBatch(pending: List<SyncRecord>): List<SyncRecord> {
        var bytes = 0L
        var count = 0
        for (r in pending) {
            // Each record is counted as its data length plus 200 bytes. With 120 small records,
            // the batches hold 50, 50 and 20; a single record over 6 MiB still goes alone, because
            // the count > 0 check always admits the first one.
            val size = (r.data?.length ?: 0) + 200L
            if (count > 0 && (count >= PUSH_BATCH || bytes + size > PUSH_BYTES)) break
            bytes += size
            count++
        }
        return pending.take(count)
    }

    // ---- blob ↔ store 연동 ----

    private suspend fun uploadBlobs(api: SyncApi, changes: List<SyncRecord>) {
        // Only blobs referenced by pushed, non-deleted notes and diet logs are considered;
        // distinct avoids asking about the same id twice.
        val noteIds = changes.filter { it.type == "note" && !it.deleted }
            .flatMap { NotePages.blobIds(SyncMapper.pagesOf(it.data)) }
        val photoIds = changes.filter { it.type == "dietlog" && !it.deleted }
            .mapNotNull { SyncMapper.photoOf(it.data) }
        val ids = (noteIds + photoIds).distinct()
        // 파일 읽기는 IO, 네트워크 호출은 스레드 점유 없이 그대로(코루틴).
        for (chunk in ids.chunked(500)) {
            for (id in api.missingBlobs(chunk)) {
                val bytes = withContext(Dispatchers.IO) { readBlob(id) } ?: continue
                api.putBlob(id, bytes)
            }
        }
    }

    private suspend fun downloadBlobs(api: SyncApi) {
        // Scans every note and diet log in the store, not only the pulled ones, so blobs missed on
        // earlier syncs are retried. Ids already present locally are skipped, and per-blob errors
        // skip just that blob.
        val noteIds = store.current.notes.flatMap { NotePages.blobIds(it.pages) }
        val photos = store.current.dietLogs.map { it.photo }
        val ids = (noteIds + photos.filter { BlobStore.isValidId(it) }).distinct()
        for (id in ids.filterNot { BlobStore.has(it) }) {
            // 네트워크는 코루틴으로, blob 파일 쓰기는 IO 스레드로.
            val bytes = try { api.getBlob(id) } catch (_: Throwable) { null } ?: continue
            withContext(Dispatchers.IO) { putDownloadedBlob(id, bytes) }
        }
    }

    // ---- 영속 (account.json / sync-state.json) ----

    private fun loadAccount(): StoredAccount? = try {
        val acc = json.decodeFromString<StoredAccount>(accountFile.readText())
        // 고정 서버가 바뀌었으면 조용히 새 주소로 교체 — 재로그인 불필요.
        if (acc.server.trimEnd('/') == serverUrl.trimEnd('/')) acc
        else acc.copy(server = serverUrl).also { try { accountFile.writeText(json.encodeToString(it)) } catch (_: Throwable) {} }
    } catch (_: Throwable) { null }

    private fun saveAccount(account: StoredAccount?) {
        // Passing null deletes the file, which is what signs the user out across restarts.
        if (account == null) accountFile.delete() else accountFile.writeText(json.encodeToString(account))
    }

    private fun loadState(): SyncState = try {
        // A missing or unreadable state gives an empty SyncState, so the next sync starts again
        // from scratch.
        json.decodeFromString<SyncState>(stateFile.readText())
    } catch (_: Throwable) { SyncState() }

    private fun saveState(state: SyncState) {
        writeFileSafely(stateFile, json.encodeToString(state))
    }

    companion object {
        /** 운영 서버(고정). */
        const val FIXED_SERVER = "https://sync.example"

        // 한 번의 sync 요청에 싣는 레코드 수/바이트 상한.
        private const val PUSH_BATCH = 50
        private const val PUSH_BYTES = 6 * 1024 * 1024L

        @Volatile private var instance: SyncEngine? = null
        fun get(context: Context): SyncEngine = instance ?: synchronized(this) {
            instance ?: run {
                val app = context.applicationContext
                // noBackupFilesDir is excluded from Android auto backup, so the token and sync
                // state are not restored onto another device.
                val dir = app.noBackupFilesDir
                // 서버 교체: -Dnoteplanner.server > $NOTEPLANNER_SERVER > server-override.txt(디버그 빌드 전용) > 고정 운영 서버.
                // 릴리스 빌드는 디버그 가능 플래그가 꺼져 외부 파일을 무시한다.
                val isDebuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                val overrideServer = File(app.filesDir, "server-override.txt").takeIf { isDebuggable && it.exists() }?.readText()?.trim()
                instance = SyncEngine(
                    store = AppStore.get(app),
                    accountFile = File(dir, "account.json"),
                    stateFile = File(dir, "sync-state.json"),
                    serverUrl = listOf(System.getProperty("noteplanner.server"), System.getenv("NOTEPLANNER_SERVER"), overrideServer)
                        .firstOrNull { !it.isNullOrBlank() }?.trim() ?: FIXED_SERVER,
                )
                instance!!
            }
        }
    }
}
