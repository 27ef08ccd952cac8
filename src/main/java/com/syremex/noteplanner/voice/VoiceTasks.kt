/*
 * Turns a parsed voice command (QuickAddResult) into a saved TaskItem. It also builds a spoken
 * confirmation and an editable quick-add line from the same parse. addSpoken fills missing fields
 * from Prefs defaults and today's date, matches the project against the store's current projects,
 * and upserts the task. The first confirmation overload reads the saved task's alert time to
 * decide whether a reminder can still be promised. editableLine turns the parse back into
 * quick-add tokens: date, time, #project, !priority, repeat words and reminder.
 */
package com.syremex.noteplanner.voice

import com.syremex.noteplanner.data.AppStore
import com.syremex.noteplanner.data.Prefs
import com.syremex.noteplanner.logic.QuickAddResult
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskItem
import com.syremex.noteplanner.model.TaskPriority
import com.syremex.noteplanner.notify.Spoken

/**
 * 음성 명령이 실제로 할일을 만들 때 쓰는 공통 경로 — 음성 텍스트 한 줄의 인식 결과로
 * 할일을 만들어 [AppStore]에 저장한다.
 */
object VoiceTasks {

    /**
     * Returns null and leaves the store untouched when the title is blank after trimming.
     * Otherwise it returns the same item it saved.
     */
    fun addSpoken(
        store: AppStore,
        prefs: Prefs,
        result: QuickAddResult,
        fallbackProjectId: String? = null,
    ): TaskItem? {
        val title = result.title.trim()
        if (title.isEmpty()) return null

        val projects = store.current.projects
        // With no spoken date the task falls back to Dates.today(), and hasTime is copied from the
        // result unchanged.
        val due = (result.dueDate ?: Dates.today())
        val hasTime = result.hasTime
        val priorityRaw = (result.priority ?: TaskPriority.of(prefs.defaultPriority.value)).raw
        // Minutes become milliseconds before the reminder is subtracted from the base. A timed
        // task due 15:00 with remindMinutes 30 gets an alert at 14:30. An untimed one is measured
        // back from Dates.at(due, 9).
        val alertDate = result.remindMinutes?.let {
            val base = if (hasTime) due else Dates.at(due, 9)
            base - it * 60_000L
        }
        // 결과에 프로젝트 이름이 있으면 그 이름의 프로젝트를 먼저 따른다. 이름이 없거나
        // 그런 프로젝트가 없으면 fallback(실제로 있는 프로젝트일 때만) 또는 미분류(null)로 둔다.
        val resolvedProjectId = result.projectName
            ?.let { n -> projects.firstOrNull { it.title == n }?.uid }
            ?: fallbackProjectId?.takeIf { id -> projects.any { it.uid == id } }
        val item = TaskItem(
            title = title,
            dueDate = due,
            hasDueTime = hasTime,
            priorityRaw = priorityRaw,
            repeatRaw = result.repeatType.raw,
            repeatInterval = result.repeatInterval,
            alertDate = alertDate,
            blockMinutes = if (hasTime) prefs.defaultEventMinutes.value else 0,
            projectId = resolvedProjectId,
        )
        store.upsertTask(item)
        return item
    }

    /**
     * 저장 직후 음성으로 확인해주는 한 줄. 알림 시각이 이미 지났으면 알림을 약속하지 않고
     * 그 점을 알려준다.
     */
    fun confirmation(task: TaskItem, remindMinutes: Int?, now: Long = Dates.now()): String {
        return confirmation(
            title = task.title,
            due = task.dueDate,
            hasTime = task.hasDueTime,
            remindMinutes = remindMinutes,
            alertInPast = (task.alertDate ?: Long.MAX_VALUE) <= now,
            now = now,
        )
    }

    fun confirmation(
        title: String,
        due: Long?,
        hasTime: Boolean,
        remindMinutes: Int?,
        alertInPast: Boolean,
        now: Long = Dates.now(),
    ): String {
        // whenText ends in a space so it sits directly before the title. It is empty when there is
        // no due date, giving "네, 제목 등록했습니다."
        val whenText = if (due == null) "" else {
            if (hasTime) "${Spoken.day(due, now)} ${Spoken.time(due)} " else "${Spoken.day(due, now)} "
        }
        return buildString {
            append("네, ${whenText}${title} 등록했습니다.")
            // A null remindMinutes adds no reminder sentence at all. A past alert wins over the
            // remindMinutes == 0 case.
            if (remindMinutes != null) {
                when {
                    alertInPast -> append(" 알림 시각은 이미 지났습니다.")
                    remindMinutes == 0 -> append(" 그 시각에 알려 드릴게요.")
                    else -> append(" ${Spoken.duration(remindMinutes)} 전에 알려 드릴게요.")
                }
            }
        }
    }

    /**
     * 인식 결과를 빠른 추가 입력창에서 다시 편집할 수 있는 한 줄 텍스트로 만든다.
     * 시간만 있고 날짜가 없으면 오늘 날짜(M/d)를 붙인다.
     */
    fun editableLine(r: QuickAddResult, today: Long = Dates.today()): String {
        val parts = mutableListOf(r.title)
        // A time with no date is pinned to today, so hour 9 alone still yields a date token such
        // as "5/3" before "09:00".
        val day = r.day ?: if (r.hour != null) today else null
        if (day != null) {
            val d = Dates.localDate(day)
            parts.add("${d.monthValue}/${d.dayOfMonth}")
        }
        if (r.hour != null) parts.add("%02d:%02d".format(r.hour, r.minute))
        // Spaces are removed so the tag stays one token: "My Work" becomes "#MyWork".
        if (r.projectName != null) parts.add("#" + r.projectName.replace(" ", ""))
        // HIGH maps to !1 and MEDIUM to !2. Any other non-NONE priority maps to !3.
        if (r.priority != null && r.priority != TaskPriority.NONE) {
            val p = when (r.priority) {
                TaskPriority.HIGH -> 1
                TaskPriority.MEDIUM -> 2
                else -> 3
            }
            parts.add("!$p")
        }
        when (r.repeatType) {
            RepeatType.NONE -> {}
            // describe 결과의 " 주 "는 앞 공백을 빼고 "주 "로 붙여 쓴다.
            RepeatType.MONTHLY_WEEKDAY, RepeatType.MONTHLY_LAST_WEEKDAY -> parts.add(
                r.repeatType.describe(r.repeatInterval, r.dueDate).replace(" 주 ", "주 ")
            )
            RepeatType.YEARLY -> parts.add("매년")
            else -> {
                // Intervals below 1 are treated as 1. WEEKLY with interval 3 gives "3주마다", and
                // interval 1 gives "매주".
                val i = r.repeatInterval.coerceAtLeast(1)
                val unit = when (r.repeatType) {
                    RepeatType.DAILY -> "일"
                    RepeatType.WEEKLY -> "주"
                    else -> "개월"
                }
                parts.add(
                    if (i == 1) {
                        when (r.repeatType) {
                            RepeatType.DAILY -> "매일"
                            RepeatType.WEEKLY -> "매주"
                            else -> "매월"
                        }
                    } else "$i${unit}마다"
                )
            }
        }
        r.remindMinutes?.let { m ->
            parts.add(when {
                m == 0 -> "알려줘"
                m % 60 == 0 -> "${m / 60}시간 전 알려줘"
                else -> "${m}분 전 알려줘"
            })
        }
        return parts.joinToString(" ")
    }

}
