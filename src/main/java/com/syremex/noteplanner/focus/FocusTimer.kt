/*
 * Runs one Pomodoro timer for the app, moving between focus, short break and long break phases and
 * saving focus sessions to the store. Every public command changes the private fields and then
 * calls publish, which writes them to the "focus_timer" preferences and emits a FocusTimerState.
 * While a phase runs, a coroutine ticker calls update every 250 ms. update derives remaining time
 * from endAt and calls finishPhase when a phase ends, which either begins the next phase running
 * or returns the timer to idle. A notification is scheduled for endAt on resume and cancelled on
 * pause, reset, skip and at the phase's end, where update shows it itself.
 */
package com.syremex.noteplanner.focus

import android.content.Context

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.PomodoroSession
import com.syremex.noteplanner.notify.Notifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 포모도로 엔진. 앱 프로세스 전체에서 단 하나만 존재하는 싱글톤이며, Application 컨텍스트만 잡는다.
 *
 * 남은 시간은 틱 카운트가 아니라 **종료 시각(`endAt`)과 현재 시각의 차이**로 계산하므로,
 * 백그라운드로 나갔다 돌아와도 남은 시간이 정확하다.
 */
class FocusTimer private constructor(context: Context) {
    private val app: Context = context.applicationContext
    private val sp = app.getSharedPreferences("focus_timer", Context.MODE_PRIVATE)
    private val prefs = Prefs.get(app)
    private val store = AppStore.get(app)

    /**
     * The ticker runs on the main dispatcher, so update executes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ticker: Job? = null

    // 영속 상태 — `sp`에 그대로 미러링된다(앱 재시작 후 복원). 편집 시마다 `publish()`로 flush.
    private var phase: FocusPhase = FocusPhase.of(sp.getInt("phase", FocusPhase.FOCUS.raw))
    private var isActive: Boolean = sp.getBoolean("isActive", false)
    private var isRunning: Boolean = sp.getBoolean("isRunning", false)
    private var endAt: Long = sp.getLong("endAt", 0)
    private var remaining: Long = sp.getLong("remaining", 0)
    private var total: Long = sp.getLong("total", 0)
    /**
     * focusStart is saved as 0 when null, so a stored value of 0 or less reads back as null.
     */
    private var focusStart: Long? = sp.getLong("focusStart", 0).takeIf { it > 0 }
    private var completedInCycle: Int = sp.getInt("completedInCycle", 0)
    private var taskId: String? = sp.getString("taskId", null)
    /**
     * Set in finishPhase and read only by update for the completion notification text; it is not
     * saved to the preferences.
     */
    private var titleAfterRecord: String? = null

    private val _state = MutableStateFlow(FocusTimerState())
    val state: StateFlow<FocusTimerState> = _state.asStateFlow()

    init {
        if (!isActive) {
            // 비활성 상태면 오늘 완료한 세션 수로 사이클 위치를 다시 계산한다.
            val today = Dates.today()
            // While idle, the cycle position is rebuilt from the sessions completed today, e.g. 6
            // completed today gives 6 % 4 = 2.
            completedInCycle = store.current.sessions.count { it.completed && it.startDate >= today } %
                SESSIONS_PER_CYCLE
            isRunning = false
            resetDuration()
        } else if (isRunning) {
            // If the timer was left running while the process was gone, update first finishes any
            // phase whose endAt has passed; the ticker starts only if a phase is still running
            // afterwards.
            update()
            if (isRunning) startTicker()
        }
        publish()
    }

    /** 구간의 설정 분. 설정 값이 0 이하이면 기본값을 쓴다. */
    fun minutes(p: FocusPhase): Int {
        val stored = when (p) {
            FocusPhase.FOCUS -> prefs.focusMinutes.value
            FocusPhase.SHORT -> prefs.breakMinutes.value
            FocusPhase.LONG -> prefs.longBreakMinutes.value
        }
        // A stored value of 0 or less falls back to 25, 5 or 15 minutes, e.g. breakMinutes 0 gives
        // a 5 minute short break.
        if (stored > 0) return stored
        return when (p) {
            FocusPhase.FOCUS -> 25
            FocusPhase.SHORT -> 5
            FocusPhase.LONG -> 15
        }
    }

    /** `isRunning` 여부에 따라 시작/일시정지를 자동 토글. */
    fun toggle() = if (isRunning) pause() else start()

    /** 활성 상태면 재개, 아니면 현재 구간으로 시작. */
    fun start() {
        // An active but paused phase keeps its frozen remaining time; an idle timer starts the
        // selected phase from its full length.
        if (isActive) resume(Dates.now()) else begin(phase, Dates.now())
        publish()
    }

    /** 일시정지 — 남은 시간을 고정하고 예약된 알림을 취소한다. */
    fun pause() {
        if (!isRunning) return
        // Freezes remaining from endAt before isRunning is cleared, because refreshRemaining only
        // updates remaining while the timer is running.
        refreshRemaining()
        isRunning = false
        stopTicker()
        Notifier.cancel(app, NOTIFICATION_ID)
        publish()
    }

    fun reset() {
        refreshRemaining()
        stopTicker()
        Notifier.cancel(app, NOTIFICATION_ID) // 다시 초기 상태 — 남은 알림을 정리
        // Records the focus run so far before the fields are cleared; recordFocus drops the run if
        // it lasted under 60 seconds.
        if (phase == FocusPhase.FOCUS && isActive) {
            recordFocus(completed = false, end = Dates.now()) // 진행분 중단 기록
        }
        isRunning = false
        isActive = false
        endAt = 0
        resetDuration()
        publish()
    }

    /** 현재 구간을 건너뛴다(미완료로 끝내고 다음 구간으로). */
    fun skip() {
        if (!isActive) {
            select(next(phase)) // 비활성 상태면 구간 선택만 바꾼다
            return
        }
        refreshRemaining()
        Notifier.cancel(app, NOTIFICATION_ID)
        // Finishing a focus phase starts its break running at once; finishing a break leaves the
        // timer idle on the next phase.
        finishPhase(completed = false, at = Dates.now())
        publish()
    }

    /**
     * 구간을 고르고 그 구간의 전체 시간을 준비(실행하지는 않음). 활성 세션이면 변경되지 않도록 가드.
     */
    fun select(newPhase: FocusPhase) {
        if (isActive) return
        phase = newPhase
        resetDuration()
        publish()
    }

    /** 선택된 구간의 시간을 초기화(비활성 상태에서만). */
    fun resetDuration() {
        if (isActive) return
        total = minutes(phase) * 60_000L
        remaining = total
        publish()
    }

    /** 집중 시간을 붙일 할 일 설정. */
    fun setTask(uid: String?) {
        if (isActive && phase == FocusPhase.FOCUS) return // 진행 중인 집중에는 건드리지 않음
        // An equal id returns without publishing.
        if (taskId == uid) return
        taskId = uid
        publish()
    }

    // ——— 엔진 ————————————————————————————————————————————

    private fun next(after: FocusPhase): FocusPhase = when (after) {
        // Decided from completedInCycle before it is incremented, e.g. with 3 completed, 3 + 1 >=
        // 4, so a long break follows; with 1 completed, a short break follows.
        FocusPhase.FOCUS -> if (completedInCycle + 1 >= SESSIONS_PER_CYCLE) FocusPhase.LONG else FocusPhase.SHORT
        else -> FocusPhase.FOCUS
    }

    private fun begin(next: FocusPhase, at: Long) {
        phase = next
        total = minutes(next) * 60_000L
        remaining = total
        isActive = true
        // Only focus phases set focusStart, which recordFocus later reads and clears.
        if (next == FocusPhase.FOCUS) focusStart = at
        resume(at)
    }

    private fun resume(from: Long) {
        // endAt is an absolute time, e.g. resuming at t with 300,000 ms remaining ends at t +
        // 300,000.
        endAt = from + remaining
        isRunning = true
        startTicker()
        val isFocus = phase == FocusPhase.FOCUS
        Notifier.schedule(
            app, NOTIFICATION_ID,
            endAt,
            if (isFocus) "집중 완료" else "휴식 끝",
            if (isFocus) "${currentTitle()} — 잠시 쉬어 가세요." else "다시 집중할 시간입니다.",
            Notifier.CHANNEL_FOCUS,
        )
    }

    /** 집중 시간이 붙은 할 일의 제목 — 비어 있거나 삭제된 경우 "집중"으로 대체. */
    private fun currentTitle(): String =
        store.current.task(taskId)?.title?.takeIf { it.isNotEmpty() } ?: "집중"

    private fun startTicker() {
        // Returns early so a second ticker is never launched while one is active.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(250)
                update()
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    private fun refreshRemaining() {
        // Clamped at 0 so an overdue endAt never gives a negative remaining time.
        if (isRunning) remaining = maxOf(0, endAt - Dates.now())
    }

    private fun update() {
        if (!isRunning) return
        refreshRemaining()
        var guard = 0 // 오래 멈춘 뒤 여러 구간이 한꺼번에 끝난 경우를 대비한 상한
        // A focus phase that ended while the app was away starts its break at the original
        // finishedAt, so a break that has also ended runs the loop again; finishing a break clears
        // isRunning and ends the loop.
        while (isRunning && endAt <= Dates.now() && guard < 4) {
            val finishedAt = endAt
            // E.g. returning 5 minutes after endAt still records the session and advances the
            // phases, but shows no notification.
            val live = Dates.now() - finishedAt < 60_000 // 1분 이내에 끝난 경우만 알림 표시
            val wasFocus = phase == FocusPhase.FOCUS
            // Setting remaining to 0 makes recordFocus count the full phase length.
            remaining = 0
            // Drops resume's scheduled copy so the notice shows once; finishPhase schedules the next.
            Notifier.cancel(app, NOTIFICATION_ID)
            finishPhase(completed = true, at = finishedAt)
            if (live) {
                Notifier.show(
                    app, NOTIFICATION_ID,
                    if (wasFocus) "집중 완료" else "휴식 끝",
                    if (wasFocus) "${titleAfterRecord ?: "집중"} — 잠시 쉬어 가세요." else "다시 집중할 시간입니다.",
                    Notifier.CHANNEL_FOCUS,
                )
            }
            guard++
        }
        publish()
    }

    private fun finishPhase(completed: Boolean, at: Long) {
        stopTicker()
        isRunning = false
        titleAfterRecord = currentTitle() // 알림 본문에 쓸 제목을 기록 전에 캡처
        val following = next(phase) // completedInCycle이 늘기 전에 다음 구간을 정한다
        if (phase == FocusPhase.FOCUS) {
            recordFocus(completed, at)
            if (completed) completedInCycle += 1
            begin(following, at)
        } else {
            // Finishing a long break starts a new cycle at 0.
            if (phase == FocusPhase.LONG) completedInCycle = 0
            isActive = false
            phase = following
            endAt = 0
            resetDuration()
        }
    }

    /** 집중 구간을 저장한다. 완료, 또는 1분 이상 진행한 중단분만 기록. */
    private fun recordFocus(completed: Boolean, end: Long) {
        // Clearing focusStart makes a second call for the same run return early.
        val start = focusStart ?: return
        focusStart = null
        // E.g. total 1,500,000 and remaining 1,440,000 give 60 seconds, just enough to record an
        // interrupted run.
        val focused = ((total - remaining) / 1000).toInt()
        if (!completed && focused < 60) return // 너무 짧은 중단은 건너뜀
        store.addSession(
            PomodoroSession(
                title = currentTitle(),
                startDate = start,
                endDate = end,
                focusSeconds = focused,
                completed = completed,
                taskId = taskId ?: "",
            )
        )
    }

    private fun publish() {
        if (isRunning) refreshRemaining()
        // apply writes in the background; every field is written each time so the stored copy
        // matches the state emitted below.
        sp.edit()
            .putInt("phase", phase.raw)
            .putBoolean("isActive", isActive)
            .putBoolean("isRunning", isRunning)
            .putLong("endAt", endAt)
            .putLong("remaining", remaining)
            .putLong("total", total)
            .putLong("focusStart", focusStart ?: 0L)
            .putInt("completedInCycle", completedInCycle)
            .putString("taskId", taskId)
            .apply()
        _state.value = FocusTimerState(phase, isActive, isRunning, remaining, total, completedInCycle, taskId, focusStart)
    }

    companion object {
        /** 긴 휴식 전까지의 집중 세션 수. */
        const val SESSIONS_PER_CYCLE: Int = 4
        const val NOTIFICATION_ID = "focus"

        @Volatile private var instance: FocusTimer? = null

        /**
         * Double-checked locking on the volatile instance creates only one timer, even when get is
         * first called from several threads.
         */
        fun get(context: Context): FocusTimer = instance ?: synchronized(this) {
            instance ?: FocusTimer(context).also { instance = it }
        }
    }
}
