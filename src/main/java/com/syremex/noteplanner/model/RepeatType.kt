/*
 * Defines the recurrence kinds, each stored by an integer code, and computes recurrence text and
 * times. describe builds Korean display text from an interval and the due time; for the
 * N-th-weekday kinds it reads that interval as an ordinal. next and occurrence derive later
 * epoch-millisecond times from a base time. Both rely on the companion's weekday helpers, which
 * use the 1-based weekday index from Dates, with 1 mapped to Sunday.
 */
package com.syremex.noteplanner.model

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime

/** 반복 유형. raw는 0~6. describe/next 포함. */
enum class RepeatType(val raw: Int, val label: String, val unit: String) {
    NONE(0, "반복 안 함", ""),
    DAILY(1, "매일", "일"),
    WEEKLY(2, "매주", "주"),
    MONTHLY(3, "매월", "개월"),
    YEARLY(4, "매년", "년"),
    MONTHLY_WEEKDAY(5, "매월 N째 주", "개월"),
    MONTHLY_LAST_WEEKDAY(6, "매월 마지막 주", "개월");

    companion object {
        /**
         * Any code that matches no constant falls back to NONE instead of throwing.
         */
        fun of(raw: Int): RepeatType = entries.firstOrNull { it.raw == raw } ?: NONE

        /**
         * Counts which occurrence of its weekday the day is within the month: day 15 gives 14 / 7
         * + 1 = 3.
         */
        fun weekdayOrdinal(ms: Long): Int = (Dates.localDate(ms).dayOfMonth - 1) / 7 + 1  // 1~5

        fun ordinalName(n: Int): String =
            listOf("첫째", "둘째", "셋째", "넷째", "다섯째")[n.coerceIn(1, 5) - 1]

        fun weekdayName(ms: Long): String =
            listOf("일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일")[Dates.swiftWeekday(ms) - 1]

        /** month가 속한 달의 ordinal번째 `weekday` 날짜. ordinal이 0~4 밖이면 마지막 주. */
        fun weekdayDate(weekday: Int, ordinal: Int, month: LocalDate): LocalDate {
            val first = month.withDayOfMonth(1)
            return if (ordinal in 0..4) {
                // Gives the days from the 1st to the first matching weekday: with the 1st on
                // weekday 4 and a target of 2, the offset is 5, so ordinal 2 lands on day 1 + 5 +
                // 7 = 13.
                val offset = (weekday - Dates.swiftWeekday(first) + 7) % 7
                first.plusDays((offset + (ordinal - 1) * 7).toLong())
            } else {
                // Any other ordinal, such as the -1 that occurrence passes, walks back from the
                // month's last day to the latest matching weekday.
                val last = first.plusMonths(1).minusDays(1)
                val back = (Dates.swiftWeekday(last) - weekday + 7) % 7
                last.minusDays(back.toLong())
            }
        }

        fun weekdayDateMs(weekday: Int, ordinal: Int, monthMs: Long): Long =
            Dates.ms(weekdayDate(weekday, ordinal, Dates.localDate(monthMs)))
    }

    /** 반복 간격을 읽기 쉬운 한국어 문장으로 */
    fun describe(interval: Int, due: Long?): String {
        val n = maxOf(1, interval)
        return when (this) {
            NONE -> label
            MONTHLY_WEEKDAY, MONTHLY_LAST_WEEKDAY -> {
                if (due == null) label else {
                    val which = if (this == MONTHLY_LAST_WEEKDAY) "마지막" else ordinalName(n)
                    "매월 $which 주 ${weekdayName(due)}"
                }
            }
            else -> if (n == 1) label else "${n}${unit}마다"
        }
    }

    /** 다음 발생 시각(ms). NONE/기타는 기준값 유지. */
    fun next(from: Long, every: Int): Long = occurrence(1, from, every)

    /** k번째 다음 발생(1=다음, 2…). N째 주 유형은 base와 같은 요일을 기준으로 찾는다. */
    fun occurrence(k: Int, base: Long, every: Int): Long {
        // The step only applies to the fixed-unit kinds: WEEKLY with every 2 and k 3 adds 6 weeks,
        // and an every below 1 counts as 1.
        val step = (maxOf(1, every) * k).toLong()
        val z = Dates.zoned(base)
        return when (this) {
            MONTHLY_WEEKDAY, MONTHLY_LAST_WEEKDAY -> {
                val wd = Dates.swiftWeekday(base)
                // For MONTHLY_WEEKDAY, every is read as the week ordinal and clamped to 1..4, not
                // used as a month interval.
                val ord = when (this) {
                    MONTHLY_LAST_WEEKDAY -> -1
                    else -> every.coerceIn(1, 4)
                }
                val time = z.toLocalTime().withNano(0)
                val startMonth = z.toLocalDate().withDayOfMonth(1)
                var passed = 0
                // Scans k + 3 months starting from the base's own month and counts only candidates
                // strictly after base, so the k-th is returned. If the scan finds fewer than k,
                // base comes back unchanged.
                for (i in 0..k + 2) {
                    val day = weekdayDate(wd, ord, startMonth.plusMonths(i.toLong()))
                    val ts = Dates.ms(day.atTime(time))
                    if (ts > base) {
                        passed += 1
                        if (passed == k) return ts
                    }
                }
                base
            }
            DAILY -> Dates.ms(z.plusDays(step))
            WEEKLY -> Dates.ms(z.plusWeeks(step))
            MONTHLY -> Dates.ms(z.plusMonths(step))
            YEARLY -> Dates.ms(z.plusYears(step))
            NONE -> base
        }
    }
}
