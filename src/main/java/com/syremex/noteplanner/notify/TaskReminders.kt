/*
 * start subscribes once to the store's data, debounced by 800 ms on the main dispatcher. On each
 * change, resync rebuilds the full set of wanted alert ids from the tasks. It cancels ids that
 * were recorded last time but are now missing, schedules every wanted id with Notifier, and stores
 * the new id set in SharedPreferences. body builds the spoken sentence from Spoken's phrases.
 */
package com.syremex.noteplanner.notify

import android.content.Context
import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.TaskItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * 할 일 알림을 짜 주는 곳 (알림 창은 Notifier가 앱이 켜져 있는 동안 맡아요).
 * 데이터가 바뀔 때마다 반복 일정은 앞으로 3번까지만 미리 계산해서 예약해 둬요. 그동안 지운 일이나
 * 알림 시간이 바뀐 일은, 여기서 새로 세운 목록에 없으니 예약도 취소돼요.
 */
object TaskReminders {

    /** 반복 일정마다 미리 몇 번까지 예약해 둘지. */
    private const val REPEAT_AHEAD = 3

    private const val PREFS = "reminders"
    private const val KEY = "scheduled"

    /**
     * Guards against a second collector being launched by repeated start calls.
     */
    private var started = false

    /** 한 번만 켜져요 — 앱이 살아 있는 내내 데이터 변화를 듣다가 알림을 다시 짭니다. */
    fun start(context: Context) {
        if (started) return
        started = true
        val app = context.applicationContext
        Notifier.createChannels(app)
        Briefing.reschedule(app)
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            AppStore.get(app).data.debounce(800).collect { resync(app, it) }
        }
    }

    fun resync(context: Context, data: AppData) {
        // 예약 id → (울릴 시각, 제목, 문장).
        val wanted = LinkedHashMap<String, Triple<Long, String, String>>()
        val now = Dates.now()
        for (t in data.tasks) {
            // Projects and done tasks get no entry, so any ids they had before are cancelled
            // below.
            if (t.isProject || t.isDone) continue
            val alert = t.alertDate ?: continue
            // A one-off alert that has passed is skipped, but its repeats are still computed
            // below.
            if (alert > now) wanted["task-${t.uid}"] = Triple(alert, title(t), body(t, t.dueDate, alert))
            val due = t.dueDate ?: continue
            if (t.isRepeating) {
                // For example, due at 10:00 with the alert at 9:30 gives a lead of 30 minutes, so
                // every later occurrence alerts 30 minutes before its own 10:00.
                val lead = due - alert  // 전에 알리기 = 이 lead를 유지하며 다른 날을 알려요, 정각은 lead 0
                // Starting after due skips the current occurrence; starting at or after now + lead
                // keeps every d - lead from falling before now.
                val from = max(due + 1, now + lead)
                // Ids r1 to r3 follow position, so as occurrences advance, the same ids are
                // overwritten with new times.
                t.repeatDates(from, Long.MAX_VALUE, REPEAT_AHEAD).forEachIndexed { i, d ->
                    wanted["task-${t.uid}-r${i + 1}"] = Triple(d - lead, title(t), body(t, d, d - lead))
                }
            }
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // These are the ids scheduled by the previous resync; the set persists across restarts
        // even though Notifier's map does not.
        val old = prefs.getStringSet(KEY, emptySet()) ?: emptySet()
        for (gone in old - wanted.keys) Notifier.cancel(context, gone)
        for ((id, trio) in wanted) Notifier.schedule(context, id, trio.first, trio.second, trio.third)
        // apply writes asynchronously; the set is a copy, so later map changes don't reach it.
        prefs.edit().putStringSet(KEY, wanted.keys.toSet()).apply()
    }

    private fun title(t: TaskItem): String = t.title.ifEmpty { "제목 없는 할 일" }

    /** @param due 알림이 가리키는 약속 시각 (반복 예약에서는 밀린 날을 가리킬 수 있음) */
    fun body(task: TaskItem, due: Long?, alert: Long): String {
        val name = title(task)
        if (due == null) return "할 일 알림입니다. $name."
        // Without a due time, only the day is spoken, measured relative to the alert time.
        if (!task.hasDueTime) return "${Spoken.day(due, alert)} 할 일 알림입니다. $name."
        // Rounded to whole minutes, so a gap of 29.6 minutes reads as 30.
        val leadMinutes = Math.round((due - alert) / 60_000.0).toInt()
        // At-time alerts have a zero lead and get no "… 뒤," prefix.
        val lead = if (leadMinutes > 0) "${Spoken.duration(leadMinutes)} 뒤, " else ""
        return "$lead${Spoken.day(due, alert)} ${Spoken.time(due)}에 $name 일정이 있습니다."
    }
}
