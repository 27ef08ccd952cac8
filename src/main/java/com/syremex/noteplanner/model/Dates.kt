/*
 * Converts stored epoch-millisecond values to local dates and times in the system default zone,
 * and back, and formats them for display. Every conversion goes through zoned(), and zone is
 * re-read from ZoneId.systemDefault() on each call, so a change of device zone affects later
 * results. Weekdays use 1=Sunday…7=Saturday. swiftWeekday maps java's 1=Monday…7=Sunday by value %
 * 7 + 1, so Sunday 7 gives 1 and Monday 1 gives 2. dayOfWeek reverses it with (w + 5) % 7 + 1, so
 * 1 gives 7, SUNDAY. startOfWeek uses that to step back to the given first weekday, by default 2,
 * Monday.
 */
package com.syremex.noteplanner.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * 날짜/시간 헬퍼.
 *
 * 저장 포맷 = epoch 밀리초. 사람이 보는 로컬 날짜/시간 계산만
 * [zone](기본 [ZoneId.systemDefault]) 기준으로 한다.
 *
 * 요일=`1`(일)…`7`(토) Swift Calendar 컨벤션.
 */
object Dates {

    /** 시스템 기본 시간대. */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /* MARK: — Conversions */

    /** 현재 시각 epoch ms. */
    fun now(): Long = System.currentTimeMillis()

    /** epoch ms → [zone]에서의 [ZonedDateTime]. */
    fun zoned(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(zone)

    /** epoch ms → [zone]의 [LocalDate]. */
    fun localDate(ms: Long): LocalDate = zoned(ms).toLocalDate()

    /** [ZonedDateTime] → epoch ms. */
    fun ms(z: ZonedDateTime): Long = z.toInstant().toEpochMilli()

    /** [LocalDate]의 [zone] 자정. */
    fun ms(d: LocalDate): Long = ms(d.atStartOfDay(zone))

    /** [zone] 기준 [LocalDateTime] → epoch ms. */
    fun ms(dt: LocalDateTime): Long = ms(dt.atZone(zone))

    /** 기준 자정(시간대) epoch ms. */
    fun startOfDay(ms: Long): Long = ms(localDate(ms))

    /** 오늘 자정 epoch ms. */
    fun today(): Long = startOfDay(now())

    /** [days]만큼 하루 단위 이동. 경계는 [zone] 기준. */
    fun addDays(ms: Long, days: Int): Long = ms(zoned(ms).plusDays(days.toLong()))

    /** [dayMs]의 Y년M월D일 [hour]:[minute] 시각. */
    fun at(dayMs: Long, hour: Int, minute: Int = 0): Long =
        ms(localDate(dayMs).atTime(hour, minute))

    /** 두 epoch ms가 같은 날(시간대 기준)인지. */
    fun isSameDay(a: Long, b: Long): Boolean = localDate(a) == localDate(b)

    /** 주어진 epoch ms가 오늘(시스템 시간대 기준)인지. */
    fun isToday(ms: Long): Boolean = localDate(ms) == LocalDate.now(zone)

    /** epoch ms의 [zone] 기준 시(0~23). */
    fun hour(ms: Long): Int = zoned(ms).hour

    /** epoch ms의 [zone] 기준 분(0~59). */
    fun minute(ms: Long): Int = zoned(ms).minute

    /**
     * Swift Calendar 요일 값 — 1=일 … 7=토.
     */
    fun swiftWeekday(d: LocalDate): Int = d.dayOfWeek.value % 7 + 1

    /** epoch ms가 가리키는 날의 [swiftWeekday]. */
    fun swiftWeekday(ms: Long): Int = swiftWeekday(localDate(ms))

    /** `1=일…7=토` → java [DayOfWeek]. */
    fun dayOfWeek(swiftWeekday: Int): DayOfWeek =
        DayOfWeek.of((swiftWeekday + 5) % 7 + 1)

    /** 기준 날이 속한 주의 [firstWeekday](1=일 …)로 시작하는 날 자정 epoch ms. */
    fun startOfWeek(ms: Long, firstWeekday: Int = 2): Long =
        ms(localDate(ms).with(TemporalAdjusters.previousOrSame(dayOfWeek(firstWeekday))))

    /* MARK: — Time units (epoch ms ↔ seconds) */

    /** epoch ms → time-interval seconds(`TimeInterval`). */
    fun toSeconds(ms: Long): Double = ms / 1000.0

    /** time-interval seconds → epoch ms. [Math.round] 반올림. */
    fun fromSeconds(s: Double): Long = Math.round(s * 1000)

    /* MARK: — Formatters */

    private val ko: Locale = Locale.KOREAN

    /**
     * The locale only affects text fields such as weekday names. The US default fixes it, so it
     * does not follow the device locale.
     */
    private fun fmt(p: String, locale: Locale = Locale.US) =
        DateTimeFormatter.ofPattern(p, locale)

    /**
     * Each formatter is built once and shared by the public function of the same name.
     * DateTimeFormatter is immutable, so sharing it is fine. The formatter is applied to
     * zoned(ms), so the output shows the current system zone.
     */
    private val isoDate = fmt("yyyy-MM-dd")
    private val time = fmt("HH:mm")
    private val mmdd = fmt("MM-dd")
    private val mmddTime = fmt("MM-dd HH:mm")
    /**
     * The Korean locale makes E print the short Korean weekday name here and EEEE the full one in
     * longDayKo.
     */
    private val monthDayKo = fmt("M월 d일 E", ko)
    private val longDayKo = fmt("M월 d일 EEEE", ko)
    private val monthKo = fmt("yyyy년 M월", ko)

    /** "yyyy-MM-dd" */
    fun isoDate(ms: Long): String = isoDate.format(zoned(ms))

    /** "HH:mm" */
    fun time(ms: Long): String = time.format(zoned(ms))

    /** "MM-dd" */
    fun mmdd(ms: Long): String = mmdd.format(zoned(ms))

    /** "MM-dd HH:mm" */
    fun mmddTime(ms: Long): String = mmddTime.format(zoned(ms))

    /** "M월 d일 E" */
    fun monthDayKo(ms: Long): String = monthDayKo.format(zoned(ms))

    /** "M월 d일 EEEE" */
    fun longDayKo(ms: Long): String = longDayKo.format(zoned(ms))

    /** "yyyy년 M월" */
    fun monthKo(ms: Long): String = monthKo.format(zoned(ms))
}
