/*
 * Turns a task's recurring weekly study slots into concrete per-day time blocks, readable labels,
 * progress and pace figures, and materialized day tasks. Days are epoch-millisecond values handled
 * through Dates, and weekdays run 1=Sunday…7=Saturday, matching dayNames[weekday - 1].
 * withTodayTasks ties the pieces together: slotsOn picks the slots that apply today, taskId
 * derives a fixed id per (project, day, start minute), and the studyMade key set records which
 * blocks were already materialized so they are not recreated. hasTask inverts the same taskId
 * derivation to check a block.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.Note
import com.syremex.noteplanner.model.StudySlot
import com.syremex.noteplanner.model.TaskItem
import java.security.MessageDigest
import java.time.temporal.ChronoUnit

/**
 * 과목·할일의 '공부 스케줄'을 실제 일정으로 만드는 로직.
 *
 * 반복 공부 블록("월–목 18:00 50분")만 정의해 두면, 특정 '날짜'에 그 블록이
 * 언제인지 펼쳐서("오늘 화 18:00–18:50") 만들어 낸다.
 * 모두 순수 함수(입력=데이터·날짜, 출력=값)라 테스트하기 쉽다.
 */
object Study {

    /** 요일 1=일…7=토 → 한글 이름 (인덱스 0=일). */
    val dayNames = listOf("일", "월", "화", "수", "목", "금", "토")

    /** 주 단위 정렬 순서: 월·화·…·토·일 (연속 구간을 예쁘게 묶기 위함). */
    val weekOrder = listOf(2, 3, 4, 5, 6, 7, 1)

    /** 이 할일이 '공부할 것'인가 — 블록 또는 분량을 정했다면 공부 과목이다. */
    fun hasStudy(p: TaskItem): Boolean = p.studySlots.isNotEmpty() || p.progressTotal > 0

    /** 분 단위 자정 기준 시각을 "HH:mm"으로 (1440 이상은 다음 날). */
    fun clock(minute: Int): String {
        // The double modulo keeps any input in 0..1439, so -30 becomes 1410 ("23:30") and 1500
        // becomes 60 ("01:00").
        val m = ((minute % 1440) + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /**
     * 공부 요일 집합을 사람이 읽는 말로 — 7일이면 "매일", 3일 이상 연속인
     * "월·화·수"는 "월~수"로, (월·수·금 같은 비연속)은 그대로 나열.
     */
    fun daysLabel(days: List<Int>): String {
        // Duplicate weekdays collapse here, so [2,2,3] is treated as Mon·Tue.
        val set = days.toSet()
        if (set.size == 7) return "매일"
        if (set.isEmpty()) return "요일 없음"
        // Days are reordered Monday-first, and their positions in weekOrder decide contiguity.
        // [6,7,1] gives positions [4,5,6], so it shows as "금~일". [1,2,3] gives [0,1,6], so it
        // shows as "월·화·일".
        val ordered = weekOrder.filter { it in set }
        val idx = ordered.map { weekOrder.indexOf(it) }
        val contiguous = idx.zipWithNext().all { (a, b) -> b == a + 1 }
        // Two adjacent days still join with "·", because a range needs at least three days.
        return if (contiguous && ordered.size >= 3) {
            "${dayNames[ordered.first() - 1]}~${dayNames[ordered.last() - 1]}"
        } else {
            ordered.joinToString("·") { dayNames[it - 1] }
        }
    }

    /** 한 공부 블록을 사람이 읽는 한 줄로 — "월~목 18:00–18:50". */
    fun slotLabel(s: StudySlot): String =
        "${daysLabel(s.days)} ${clock(s.start)}–${clock(s.start + s.minutes)}"

    /**
     * 이 블록이 [day]에 적용 중인가 — 블록의 `from` 날짜부터 적용된다.
     * 블록별 `from`이 없으면 할일 생성일(`createdAt`)로 대체한다.
     */
    fun isActive(s: StudySlot, p: TaskItem, day: Long): Boolean =
        dayKey(day) >= (s.from ?: dayKey(p.createdAt))

    /**
     * 이 과목의 공부 일정을 [day] 날짜의 절대 시간 블록 목록으로 (시작순 정렬).
     * 예: [월~금]·17:30·120분 → 화요일이면 [(화 17:30, 화 19:30)].
     */
    fun blocksOn(p: TaskItem, day: Long): List<Pair<Long, Long>> {
        if (p.studySlots.isEmpty()) return emptyList()
        // Only slots listing this weekday with a positive length that are active on the day
        // survive the filter below.
        val weekday = Dates.swiftWeekday(day)
        val start = Dates.startOfDay(day)
        return p.studySlots
            .filter { weekday in it.days && it.minutes > 0 && isActive(it, p, day) }
            .map {
                // The slot start counts minutes from midnight, so 1050 splits into 17:30, and 120
                // minutes adds 7,200,000 ms to give 19:30.
                val from = Dates.at(start, it.start / 60, it.start % 60)
                from to (from + it.minutes * 60000L)
            }
            .sortedBy { it.first }
    }

    /** 분량 진도 라벨 — 예 "3/12장". 분량을 안 정했으면 null. */
    fun progressLabel(p: TaskItem): String? =
        if (p.progressTotal > 0) "${p.progressDone}/${p.progressTotal}${p.progressUnit}" else null

    /** 분량 진도 비율 0~1. 분량을 안 정했으면 0. */
    fun fraction(p: TaskItem): Float =
        if (p.progressTotal > 0) (p.progressDone.toFloat() / p.progressTotal).coerceIn(0f, 1f) else 0f

    /**
     * 목표일까지 남은 일수 (0이면 오늘이 목표일).
     * 음수면 이미 지난 것. 목표일이 없으면 null.
     */
    fun daysLeft(p: TaskItem, today: Long = Dates.today()): Int? {
        val due = p.dueDate ?: return null
        // Comparing local dates counts calendar days regardless of the time of day, and the result
        // is negative once the due date has passed.
        return ChronoUnit.DAYS
            .between(Dates.localDate(today), Dates.localDate(due)).toInt()
    }

    /** D-day 문구 — 남음은 "D-7", 당일은 "D-DAY", 지났으면 "D+3". */
    fun dDay(left: Int): String = when {
        left > 0 -> "D-$left"
        left == 0 -> "D-DAY"
        else -> "D+${-left}"
    }

    /**
     * 남은 기간 안에서 실제로 공부할 날 수 (공부 요일 기준).
     * 공부 요일이 비어 있으면 남은 일수를 그대로 쓴다.
     * 목표일이 없거나 오늘이 지났으면 0.
     */
    fun studyDaysLeft(p: TaskItem, today: Long = Dates.today()): Int {
        val left = daysLeft(p, today) ?: return 0
        if (left <= 0) return 0
        // The weekdays of all slots are merged here, ignoring each slot's from date.
        val days = p.studySlots.flatMap { it.days }.toSet()
        if (days.isEmpty()) return left
        var count = 0
        var d = Dates.startOfDay(today)
        // The loop walks from today through the day before the due date. For example, today
        // Monday, due Thursday (left 3) and days {Mon, Wed} check Mon, Tue and Wed, giving 2.
        repeat(left) {
            if (Dates.swiftWeekday(d) in days) count++
            d = Dates.addDays(d, 1)
        }
        return count
    }

    /**
     * "하루 공부량" 페이스 문구 — 남은 분량 ÷ 남은 공부일.
     * 목표일과 분량을 정했을 때만 렌더한다. 분량을 다 마쳤으면 완료 문구,
     * 계산할 수 없으면 null.
     */
    fun paceLabel(p: TaskItem, today: Long = Dates.today()): String? {
        if (p.progressTotal <= 0) return null
        val remaining = p.progressTotal - p.progressDone
        if (remaining <= 0) return "진도를 모두 마쳤어요"
        val left = daysLeft(p, today) ?: return null
        if (left <= 0) return null
        val studyDays = studyDaysLeft(p, today)
        if (studyDays <= 0) return null
        val per = remaining.toDouble() / studyDays
        // Paces of 10 or more, and whole numbers, round up to an integer, so 25/2 shows "13" and
        // 8/4 shows "2". Other paces keep one decimal, so 7/3 shows "2.3".
        val perText = if (per >= 10 || per == Math.ceil(per))
            Math.ceil(per).toInt().toString()
        else "%.1f".format(per)
        return "남은 공부일 ${studyDays}일 · 하루 약 $perText${p.progressUnit}"
    }

    /**
     * [day]가 이 과목의 공부일인가 — 목표일 이후면 아니다.
     * 블록이 없으면 목표일이 있고 오늘 이후인 날, 블록이 있으면
     * 적용 중인 블록의 요일에 해당하는 날.
     */
    fun isStudyDay(p: TaskItem, day: Long): Boolean {
        val d = Dates.startOfDay(day)
        // Days after the due date's day are excluded, while the due day itself still counts.
        p.dueDate?.let { if (d > Dates.startOfDay(it)) return false }
        return if (p.studySlots.isEmpty())
            // Without slots, every day from today up to the due date counts, and earlier days do
            // not.
            p.dueDate != null && d >= Dates.today()
        else {
            // Each slot is checked against its own from date before the weekdays are merged.
            val active = p.studySlots.filter { isActive(it, p, d) }
            active.flatMap { it.days }.contains(Dates.swiftWeekday(d))
        }
    }

    /** [day]가 공부일인 과목마다 (과목, 그 과목에 연결된 노트) 쌍 목록. */
    fun notesOn(data: AppData, day: Long): List<Pair<TaskItem, Note>> =
        data.projects
            .filter { it.noteIds.isNotEmpty() && isStudyDay(it, day) }
            .flatMap { p -> p.noteIds.mapNotNull { id -> data.note(id)?.let { p to it } } }

    /** 과목의 진도를 [done] (0~분량)으로 기록한 복사본. */
    fun withProgress(p: TaskItem, done: Int): TaskItem =
        p.copy(progressDone = done.coerceIn(0, p.progressTotal.coerceAtLeast(0)))

    // MARK: - 블록 = 오늘의 할일

    fun dayKey(day: Long): String {
        val d = Dates.localDate(day)
        // Zero-padding makes string order equal date order, which isActive's >= comparison relies
        // on. The same key also appears in the taskId seed and in the studyMade keys.
        return "%04d-%02d-%02d".format(d.year, d.monthValue, d.dayOfMonth)
    }

    /**
     * [projectId]의 [day] 날짜, 자정 기준 [start]분에 시작하는 블록이 실체화하는 할일의 id.
     * 같은 입력이면 항상 같은 UUID(SHA-256 기반 결정론 UUID)라 중복 생성이 원리적으로 없고,
     * 블록 시간을 바꾸면 새 id가 된다(새 블록 = 새 할일).
     */
    fun taskId(projectId: String, day: Long, start: Int): String {
        // The project id is uppercased here and in the studyMade key, so the id re-derived from a
        // key's middle part matches the one created.
        val seed = "noteplanner.study.${projectId.uppercase()}|${dayKey(day)}|$start"
        // Only the first 16 bytes of the digest are kept, which is the size of a UUID.
        val h = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).copyOf(16)
        h[6] = ((h[6].toInt() and 0x0F) or 0x50).toByte()  // version 5
        h[8] = ((h[8].toInt() and 0x3F) or 0x80).toByte()  // RFC 4122 variant
        // The uppercase hex is grouped 8-4-4-4-12 into the usual UUID text form.
        return h.joinToString("") { "%02X".format(it) }
            .let { "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20)}" }
    }

    /**
     * 실체화 할일의 제목 — 과목 제목 + " 공부" (보통 "수학 → 수학 공부").
     * 이미 '공부'가 들어 있으면 덧붙이지 않는다.
     */
    fun taskTitle(p: TaskItem): String =
        if (p.title.contains("공부")) p.title else "${p.title} 공부"

    /**
     * 과목의, [day] 하루에 걸린 공부블록 — 과목이 아니거나 완료된 목표, 목표일 지난 날은
     * 만들지 않는다. 적용 전(`from` 이전)인 블록도 거른다.
     */
    fun slotsOn(p: TaskItem, day: Long): List<StudySlot> {
        // Only projects that are not done produce blocks.
        if (!p.isProject || p.isDone) return emptyList()
        val d = Dates.startOfDay(day)
        p.dueDate?.let { if (d > Dates.startOfDay(it)) return emptyList() }
        val weekday = Dates.swiftWeekday(d)
        return p.studySlots.filter { weekday in it.days && it.minutes > 0 && isActive(it, p, d) }
    }

    /**
     * [now] 날짜의 블록을 '오늘의 할일'로 실체화하고, 더 이상 블록이 아닌 오늘 기록분은
     * 제거한다. (날짜, 과목, 블록 시작) 키로 이미 실체화한 블록은 다시 만들지 않고,
     * 같은 id의 할일이 이미 있으면 새로 만들지 않는다. 제거는 미완료이고 오늘 이후
     * 수정되지 않은 할일에만 한다. 바뀐 것이 없으면 [d]를 그대로 돌려준다.
     */
    fun withTodayTasks(d: AppData, now: Long = Dates.now()): AppData {
        val today = Dates.startOfDay(now)
        var tasks = d.tasks
        val keyPrefix = "${dayKey(today)}|"
        // Only today's keys are carried forward, so any stored keys for other days disappear from
        // studyMade whenever the result is rewritten.
        val made = d.studyMade.filterTo(mutableSetOf()) { it.startsWith(keyPrefix) }
        var created = false
        // This is a snapshot of the ids that existed before this run. Duplicates within the run
        // are prevented by made instead.
        val ids = tasks.map { it.uid }.toSet()
        val expected = mutableSetOf<String>()
        for (p in tasks) {
            if (!p.isProject || p.studySlots.isEmpty()) continue
            for (s in slotsOn(p, today)) {
                val key = "$keyPrefix${p.uid.uppercase()}|${s.start}"
                expected += key
                // A recorded key is skipped even if its task was since deleted, so a removed block
                // task is not brought back the same day.
                if (!made.add(key)) continue  // 이미 실체화한 블록
                val id = taskId(p.uid, today, s.start)
                // If a task with this id already exists, the key is recorded without creating
                // another task.
                if (id !in ids) {
                    // The order is the day's start in seconds plus the start minute, so a 17:30
                    // block adds 1050 and blocks sort by start time within the day.
                    tasks = tasks + TaskItem(
                        uid = id, title = taskTitle(p),
                        dueDate = today + s.start * 60_000L,
                        sortOrder = today / 1000.0 + s.start,
                        createdAt = today, updatedAt = today,
                        // 블록 길이(분)
                        blockMinutes = s.minutes,
                        hasDueTime = true,
                        projectId = p.uid,
                    )
                    created = true
                }
            }
        }
        // 아직 미완이고 오늘 이후 수정되지 않은 블록분만 지운다.
        val removeIds = mutableSetOf<String>()
        // The difference covers keys whose slot no longer applies today, for example because its
        // time moved, the project finished, or the due date passed. Because it is a separate set,
        // removing keys from made inside the loop does not disturb the iteration.
        for (key in made - expected) {
            made.remove(key)
            val parts = key.split("|")
            // A key without a numeric start is dropped from made and removes no task.
            val s = parts.getOrNull(2)?.toIntOrNull() ?: continue
            val id = taskId(parts[1], today, s)
            val t = d.task(id) ?: continue
            // Tasks already done, or edited after the start of today, are kept.
            if (!t.isDone && t.updatedAt <= today) removeIds += id
        }
        // When nothing changed, the same instance is returned so callers can detect that there is
        // no update.
        if (!created && removeIds.isEmpty() && made.sorted() == d.studyMade) return d
        tasks = tasks.filter { it.uid !in removeIds }
        return d.copy(tasks = tasks, studyMade = made.sorted())
    }

    /** [p]의 [blockStart] 블록에 할일이 있는지 — id 역산으로, 이름 매칭 없음. */
    fun hasTask(p: TaskItem, blockStart: Long, taskIds: Set<String>): Boolean {
        val day = Dates.startOfDay(blockStart)
        // The block's offset from the day start becomes minutes (17:30 gives 1050), which
        // reproduces the id that withTodayTasks assigned.
        return taskIds.contains(taskId(p.uid, day, ((blockStart - day) / 60000L).toInt()))
    }
}
