/*
 * Turns times, dates and minute counts into short Korean phrases for text-to-speech. The time uses
 * a period word and a 12-hour clock. Days within two days of now become relative words. Durations
 * are given in days, hours and minutes.
 */
package com.syremex.noteplanner.notify

import com.syremex.noteplanner.model.Dates
import java.time.temporal.ChronoUnit

/**
 * 소리 내어 읽는(TTS) 문장에 쓰는 한국어 시각, 날짜, 기간 표현을 만들어 주는 곳.
 */
object Spoken {

    /** 24시간 숫자를 자연스러운 한국어 시각으로: 14:00 → "오후 2시", 14:30 → "오후 2시 30분". */
    fun time(ms: Long): String {
        val h = Dates.hour(ms)
        val m = Dates.minute(ms)
        // Hours 18 to 23 all fall to "저녁"; for example, 20:00 becomes "저녁 8시".
        val part = when (h) {
            in 0..5 -> "새벽"
            in 6..11 -> "오전"
            in 12..17 -> "오후"
            else -> "저녁"
        }
        // Hours 0 and 12 both read as 12, so 00:05 gives "새벽 12시 5분".
        val h12 = if (h % 12 == 0) 12 else h % 12
        return if (m == 0) "$part ${h12}시" else "$part ${h12}시 ${m}분"
    }

    /** 날짜를 말할 때 쓰는 짧은 표현. 오늘/내일/모레가 아니면 Dates.longDayKo의 긴 표기. */
    fun day(ms: Long, now: Long = Dates.now()): String = when (ChronoUnit.DAYS.between(Dates.localDate(now), Dates.localDate(ms))) {
        0L -> "오늘"
        1L -> "내일"
        2L -> "모레"
        else -> Dates.longDayKo(ms)
    }

    /** 알림 앞에 남은 시간을 붙일 때 쓰는 표현: 5분, 1시간, 1시간 30분, 하루, 2일. */
    fun duration(minutes: Int): String {
        // This check comes first so a single day says "하루" rather than "1일".
        if (minutes == 1440) return "하루"
        // 2880 gives "2일". Zero also passes this test and gives "0일".
        if (minutes % 1440 == 0) return "${minutes / 1440}일"
        val h = minutes / 60
        // For example, 90 gives h 1 and m 30, which becomes "1시간 30분".
        val m = minutes % 60
        return when {
            h == 0 -> "${m}분"
            m == 0 -> "${h}시간"
            else -> "${h}시간 ${m}분"
        }
    }
}
