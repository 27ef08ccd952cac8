/*
 * Turns a DietProfile plus logged meals and weights into a calorie plan and a daily workout task
 * stored in AppData. plan goes from BMR to TDEE to a daily deficit, splits that deficit between
 * eating and exercise, and then asks weekSchedule/session for concrete workouts whose real burn
 * replaces the raw per-session target. workout(p, logs, day) runs plan again with the latest
 * weight and adds extra exercise when that day's meals exceed the intake target. withTodayTask
 * writes the result as one TaskItem per day, using an id derived from the day, so repeated calls
 * update that task instead of adding new ones. All functions read only their inputs and return new
 * values or copies; enum choices are stored as their raw ints.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.AppData
import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.DietKind
import com.syremex.noteplanner.model.DietLog
import com.syremex.noteplanner.model.DietProfile
import com.syremex.noteplanner.model.TaskItem
import java.security.MessageDigest
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// 체중 감량 플래너의 계산 로직.
object Diet {

    /** 프로필 레코드 UID. */
    const val PROFILE_ID = "D1E70000-0000-5000-8000-000000000001"

    /** 체중 1kg ≒ 7700kcal. */
    const val KCAL_PER_KG = 7700.0

    /** 주 허용 최대 감량 — 넘으면 계획 경고. */
    const val MAX_WEEKLY_LOSS = 1.0

    /** 권장 주간 감량 — 계획이 과할 때 종료일을 제안하는 데 쓴다. */
    const val RECOMMENDED_WEEKLY_LOSS = 0.5

    /** 하루 최대 운동시간 (분). */
    const val MAX_WORKOUT_MINUTES = 90

    /** 목표보다 더 먹은 칼로리 중 운동으로 보충할 비율. */
    const val COMPENSATION_SHARE = 0.6

    /** 활동 수준 → 활동계수. */
    enum class Activity(val raw: Int, val label: String, val detail: String, val factor: Double) {
        /**
         * factor multiplies BMR to give TDEE in plan, e.g. BMR 1500 × 1.375 = 2062.5.
         */
        SEDENTARY(0, "거의 앉아서", "사무직, 운동 거의 안 함", 1.2),
        LIGHT(1, "가볍게 움직임", "주 1~3회 가벼운 운동", 1.375),
        MODERATE(2, "자주 움직임", "주 3~5회 운동", 1.55),
        ACTIVE(3, "많이 움직임", "육체 노동·매일 운동", 1.725);

        companion object {
            /**
             * An unknown stored value falls back to LIGHT instead of failing, so a plan can still
             * be computed.
             */
            fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: LIGHT
        }
    }

    /** 기초대사량(BMR) 계산용 성별 (Mifflin-St Jeor)과 최소 섭취 칼로리. */
    enum class Sex(val raw: Int, val label: String, val minIntake: Int) {
        /**
         * minIntake is the floor that plan applies to daily intake; any shortfall below it moves
         * to exercise.
         */
        MALE(0, "남성", 1500),
        FEMALE(1, "여성", 1200);

        companion object {
            /**
             * Unknown values fall back to MALE, which also selects the +5 constant in bmr.
             */
            fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: MALE
        }
    }

    /** 운동 종류 — 강도별 METs와 설명, 권장 시간 범위. raw 번호는 저장되는 값이다. */
    enum class Workout(val raw: Int, val label: String, val mets: List<Double>, private val details: List<String>, val minuteRange: IntRange) {
        /**
         * mets and details are indexed by Intensity.raw, so each needs exactly three entries;
         * minuteRange clamps session length for every workout except GYM, which session handles
         * separately.
         */
        WALK(0, "걷기", listOf(3.5, 4.3, 5.3), listOf("평소 걸음 (시속 4.5km)", "빠르게 걷기 (시속 5.5~6km)", "오르막·경사 걷기"), 20..90),
        JOG(1, "조깅", listOf(6.0, 7.0, 8.3), listOf("천천히 (시속 7km)", "편안한 조깅 (시속 8km)", "조금 빠르게 (시속 9km)"), 20..90),
        CYCLE(2, "실내 자전거", listOf(5.5, 6.8, 8.8), listOf("가볍게 돌리기 (50~100W)", "땀이 날 정도 (100~150W)", "숨이 찰 정도 (150~200W)"), 20..90),
        HOME(3, "홈트레이닝", listOf(3.0, 3.8, 8.0), listOf("스트레칭·가벼운 맨몸 운동", "맨몸 근력 운동 (스쿼트·푸시업·런지)", "고강도 서킷 (버피·점프 스쿼트, 쉬는 시간 짧게)"), 20..90),
        GYM(4, "헬스", listOf(3.5, 5.0, 6.0), listOf("가벼운 무게 3세트 × 12~15회 · 휴식 60초", "적당한 무게 4세트 × 10~12회 · 휴식 90초", "무거운 무게 4~5세트 × 6~10회 · 휴식 2분"), 40..100),
        SWIM(5, "수영", listOf(5.8, 8.3, 9.8), listOf("천천히 자유형·평영, 자주 쉬기", "자유형 중간 속도, 25m마다 짧게 쉬기", "빠른 자유형·접영 인터벌"), 20..60),
        RUN(6, "달리기", listOf(8.3, 9.8, 11.0), listOf("시속 8km (1km 7분 30초)", "시속 10km (1km 6분)", "시속 11~12km (1km 5분)"), 20..90),
        TENNIS(7, "테니스", listOf(5.0, 7.3, 8.0), listOf("복식·랠리 연습", "단식 게임", "단식 시합"), 40..120),
        BADMINTON(8, "배드민턴", listOf(4.5, 5.5, 7.0), listOf("가볍게 주고받기", "복식 게임", "단식·시합"), 40..120),
        HIKING(9, "등산", listOf(5.3, 6.0, 7.8), listOf("완만한 둘레길", "보통 산행 (오르막 포함)", "가파른 산행·배낭"), 60..180),
        YOGA(10, "요가·필라테스", listOf(2.5, 3.0, 4.0), listOf("스트레칭 위주 요가", "하타 요가·매트 필라테스", "파워 요가·기구 필라테스"), 30..75),
        JUMP_ROPE(11, "줄넘기", listOf(8.8, 11.8, 12.3), listOf("천천히 (분당 80회 이하)", "보통 (분당 100회)", "빠르게·이중 뛰기"), 10..30);

        fun met(i: Intensity) = mets[i.raw]
        fun intensityDetail(i: Intensity) = details[i.raw]

        companion object {
            /**
             * Unlike the other of functions, this returns null for unknown values, so callers
             * choose their own fallback (WALK) or drop the entry, as dayWorkouts does.
             */
            fun of(raw: Int) = Workout.entries.firstOrNull { it.raw == raw }

            /** 운동 선택 목록에 보여줄 순서. */
            val menuOrder = listOf(GYM, WALK, JOG, RUN, SWIM, CYCLE, TENNIS, BADMINTON, HIKING, HOME, YOGA, JUMP_ROPE)
        }
    }

    /** 운동 강도 — 같은 운동이어도 강도에 따라 METs·세트 구성이 달라진다. */
    enum class Intensity(val raw: Int, val label: String) {
        /**
         * raw is used as an index into mets, details, gym strength minutes and gymSets, so it must
         * stay 0..2.
         */
        LIGHT(0, "가볍게"), MODERATE(1, "보통"), HARD(2, "힘들게");

        companion object {
            fun of(raw: Int) = entries.firstOrNull { it.raw == raw } ?: MODERATE
        }
    }

    /**
     * 헬스 루틴 — 주당 헬스 횟수별 분할에 쓴다.
     * (3회 밀기/당기기/하체 · 4회 상하 2분할 · 5회+ 부위 분할.)
     */
    data class Routine(val name: String, val exercises: List<String>)

    /** 전신 A·B 루틴 (주 1~2회). */
    val fullA = Routine("전신 A", listOf("스쿼트", "벤치프레스", "랫풀다운", "덤벨 숄더프레스", "플랭크 1분 × 3"))
    /**
     * fullB is also reused as the fifth day of the five-or-more split in gymRoutine.
     */
    val fullB = Routine("전신 B", listOf("루마니안 데드리프트", "인클라인 덤벨프레스", "시티드 로우", "런지", "행잉 레그레이즈"))

    /** 밀기 루틴 (가슴·어깨·삼두). */
    val push = Routine("가슴·어깨·삼두", listOf("벤치프레스", "인클라인 덤벨프레스", "덤벨 숄더프레스", "사이드 레터럴 레이즈", "케이블 푸시다운"))

    /** 당기기 루틴 (등·이두). */
    val pull = Routine("등·이두", listOf("랫풀다운", "바벨 로우", "시티드 로우", "페이스 풀", "덤벨 컬"))

    /** 하체 루틴. */
    val legs = Routine("하체", listOf("스쿼트", "레그프레스", "루마니안 데드리프트", "레그 컬", "카프 레이즈"))

    /** 상체 A/B 2분할. */
    val upperA = Routine("상체 A", listOf("벤치프레스", "바벨 로우", "덤벨 숄더프레스", "랫풀다운", "덤벨 컬"))
    val upperB = Routine("상체 B", listOf("인클라인 덤벨프레스", "시티드 로우", "사이드 레터럴 레이즈", "어시스트 풀업", "케이블 푸시다운"))

    /** 하체 A/B 2분할. */
    val lowerA = Routine("하체 A", listOf("스쿼트", "루마니안 데드리프트", "런지", "카프 레이즈"))
    val lowerB = Routine("하체 B", listOf("레그프레스", "힙 쓰러스트", "레그 컬", "레그 익스텐션", "플랭크 1분 × 3"))

    /** 부위별 분할 (주 5회 이상). 하체와 전신 B는 위 루틴을 함께 쓴다. */
    val chest = Routine("가슴·삼두", listOf("벤치프레스", "인클라인 덤벨프레스", "펙덱 플라이", "딥스(어시스트)", "케이블 푸시다운"))
    val back = Routine("등·이두", listOf("랫풀다운", "바벨 로우", "원암 덤벨 로우", "페이스 풀", "해머 컬"))
    val shoulders = Routine("어깨·복근", listOf("오버헤드 프레스", "사이드 레터럴 레이즈", "리어 델트 플라이", "케이블 크런치", "행잉 레그레이즈"))

    /** 칼로리 입력에 쓰는 자주 먹는 음식. */
    data class Food(val name: String, val amount: String, val kcal: Int)

    /**
     * kcal applies to the listed amount; amount is display text only and is never parsed.
     */
    val commonFoods: List<Food> = listOf(
        Food("공깃밥", "1공기 210g", 300),
        Food("현미밥", "1공기 210g", 290),
        Food("김밥", "1줄", 450),
        Food("라면", "1봉", 500),
        Food("김치찌개", "1인분", 250),
        Food("된장찌개", "1인분", 180),
        Food("비빔밥", "1그릇", 600),
        Food("제육볶음", "1인분", 480),
        Food("불고기", "1인분", 400),
        Food("삼겹살", "1인분 200g", 660),
        Food("치킨", "2조각", 450),
        Food("짜장면", "1그릇", 700),
        Food("짬뽕", "1그릇", 690),
        Food("돈가스", "1인분", 700),
        Food("떡볶이", "1인분", 480),
        Food("샐러드", "1접시", 150),
        Food("닭가슴살", "100g", 110),
        Food("삶은 달걀", "1개", 75),
        Food("고구마", "1개 150g", 190),
        Food("바나나", "1개", 90),
        Food("사과", "1개", 110),
        Food("우유", "1컵 200ml", 130),
        Food("아메리카노", "1잔", 10),
        Food("카페라테", "1잔", 180),
        Food("식빵", "1장", 100),
        Food("샌드위치", "1개", 400),
        Food("햄버거 세트", "1세트", 1000),
        Food("피자", "2조각", 550),
        Food("맥주", "500ml", 230),
        Food("소주", "1병", 400),
    )

    /** 일일 계획 계산 결과. */
    data class Plan(
        val age: Int,
        val bmr: Int,
        val tdee: Int,
        val intake: Int,
        val loss: Double,
        val days: Int,
        val weeklyLoss: Double,
        val sessionKcal: Int,
        /** 운동하는 날 한 번에 태울 목표 칼로리. */
        val sessionTarget: Int,
        val sessionMinutes: Int,
        val warnings: List<String>,
        val suggestedEnd: Long?,
    )

    /** 하루의 운동 추천. */
    data class Session(
        val workout: Workout,
        val intensity: Intensity,
        val minutes: Int,
        val kcal: Int,
        val title: String,
        /** 강도 설명과 팁, 또는 헬스 루틴 항목. */
        val details: List<String>,
    )

    /** 반올림 — .5는 0에서 먼 쪽으로. */
    internal fun rounded(x: Double): Double = if (x >= 0.0) floor(x + 0.5) else -floor(-x + 0.5)

    /** 나이 — 연도 차이만 본다 (최소 10). */
    fun age(birthYear: Int, on: Long = Dates.now()): Int {
        // Only the calendar year counts, so someone born in 1990 is 34 throughout 2024, even
        // before their birthday; the floor of 10 caps the age effect on bmr when birthYear is in
        // the future.
        val year = Dates.localDate(on).year
        return max(10, year - birthYear)
    }

    /** 기초대사량 (Mifflin-St Jeor). */
    fun bmr(sex: Sex, kg: Double, cm: Double, age: Int): Double {
        // Example: male, 80 kg, 175 cm, 30 years gives 800 + 1093.75 − 150 = 1743.75, plus 5 =
        // 1748.75.
        val base = 10 * kg + 6.25 * cm - 5 * age
        return base + if (sex == Sex.MALE) 5 else -161
    }

    /** 운동 1회의 예상 소모 칼로리. */
    fun kcal(minutes: Int, met: Double, kg: Double): Int = rounded(met * kg * minutes / 60).toInt()

    /** 칼로리를 채우려면 몇 분이 필요한지 (5분 단위로 올림). */
    fun minutes(kcal: Int, met: Double, kg: Double): Int {
        // Non-positive inputs return 0 minutes and avoid dividing by zero.
        if (kcal <= 0 || kg <= 0 || met <= 0) return 0
        val raw = kcal / (met * kg / 60)
        // Example: 310 kcal at MET 5 and 80 kg burns 6.667 kcal/min, giving 46.5 min, then
        // ceil(9.3) = 10, so 50 min.
        return ceil(raw / 5).toInt() * 5
    }

    /** 두 시각(millis) 사이의 달력 일수. */
    fun days(from: Long, to: Long): Int =
        ChronoUnit.DAYS.between(Dates.localDate(from), Dates.localDate(to)).toInt()

    /** 계획 계산. `weight`를 넘기면 그 체중으로, 없으면 시작 체중으로 계산한다. */
    fun plan(p: DietProfile, weight: Double? = null, today: Long = Dates.now()): Plan {
        val sex = Sex.of(p.sexRaw)
        val activity = Activity.of(p.activityRaw)
        // The weight parameter changes only the BMR; loss and the deficit always use start weight
        // against goal weight.
        val kg = weight ?: p.startWeight
        val age = age(p.birthYear, today)
        val bmr = bmr(sex, kg, p.heightCm, age)
        val tdee = bmr * activity.factor
        // The loss is clamped to 0 when the goal is not below the start, so the deficit is zero
        // and intake equals TDEE (maintenance).
        val loss = max(0.0, p.startWeight - p.goalWeight)
        // At least 7 days avoids division by zero and extreme weekly rates when the end date is
        // close to, equal to or before the start.
        val days = max(7, days(p.startDate, p.endDate))
        // Example: 10 kg over 70 days is 10 / 10 = 1.0 kg per week, which does not trigger the
        // warning below because that check is strictly greater.
        val weeklyLoss = loss / (days.toDouble() / 7)

        val warnings = mutableListOf<String>()
        var suggestedEnd: Long? = null
        if (p.goalWeight >= p.startWeight) {
            warnings.add("목표 몸무게가 지금보다 높거나 같아요. 감량 계획 대신 유지 칼로리를 보여 드려요.")
        }
        if (weeklyLoss > MAX_WEEKLY_LOSS) {
            // Example: a 10 kg loss at the recommended 0.5 kg per week needs 20 weeks, so
            // suggestedEnd is 140 days after the start date.
            val weeks = ceil(loss / RECOMMENDED_WEEKLY_LOSS).toInt()
            suggestedEnd = Dates.addDays(p.startDate, weeks * 7)
            warnings.add("주 %.1fkg씩 빼는 계획이에요. 주 1kg보다 빠르면 근육이 빠지고 요요가 오기 쉬워요.".format(Locale.US, weeklyLoss))
        }
        // Height is converted to metres; e.g. 52 kg at 170 cm gives 52 / 2.89 ≈ 18.0, which
        // triggers the underweight warning.
        val goalBMI = p.goalWeight / (p.heightCm / 100).pow(2)
        if (goalBMI < 18.5 && p.goalWeight < p.startWeight) {
            warnings.add("목표 몸무게의 BMI가 %.1f로 저체중 범위예요. 목표를 다시 생각해 보세요.".format(Locale.US, goalBMI))
        }

        // Example: 5 kg over 70 days is 550 kcal/day, so intake is TDEE − 412.5 and exercise
        // covers 137.5.
        val dailyDeficit = loss * KCAL_PER_KG / days
        // 하루 부족분의 75%는 식사로, 25%는 운동으로 채운다.
        var intake = tdee - dailyDeficit * 0.75
        var exerciseDaily = dailyDeficit * 0.25
        // Example: a woman with TDEE 1500 and a 550 deficit gets 1087.5, which is below 1200, so
        // intake becomes 1200 and exercise rises by 112.5 to 250.
        if (intake < sex.minIntake) {
            exerciseDaily += sex.minIntake - intake
            intake = sex.minIntake.toDouble()
        }

        // toSet removes repeated weekdays; max(1) keeps the division valid when no workout days
        // are chosen.
        val sessions = max(1, p.workoutDays.toSet().size)
        // Daily exercise is converted to a weekly total and split over the sessions, e.g. 250 × 7
        // / 3 ≈ 583 kcal per session.
        val sessionTarget = if (loss > 0) rounded(exerciseDaily * 7 / sessions).toInt() else 0
        var sessionKcal = sessionTarget
        var sessionMinutes = 0
        // The schedule is built from the raw target; clamps on minute ranges and the 40-minute gym
        // cardio cap can miss it, so the actual average burn replaces sessionKcal below.
        val week = weekSchedule(p, kg, sessionKcal)
        if (week.isNotEmpty()) {
            // Integer division gives the average minutes per session, rounded down.
            sessionMinutes = week.sumOf { it.second.minutes } / week.size
            val burned = week.sumOf { it.second.kcal }
            // Warns when the total burn falls below 80% of the weekly target, using integer math,
            // e.g. 583 × 3 × 8 / 10 = 1399.
            if (loss > 0 && burned < sessionKcal * week.size * 8 / 10) {
                warnings.add("이 기간 안에 빼려면 운동이 너무 많이 필요해요. 기간을 늘리거나 운동하는 요일을 늘려 보세요.")
            }
            sessionKcal = burned / week.size
        }
        // A maintenance plan shows no exercise, even when workout days are set.
        if (loss == 0.0) {
            sessionKcal = 0
            sessionMinutes = 0
        }

        // Intake is rounded to the nearest 10 kcal, e.g. 1847 becomes 184.7, then 185, then 1850.
        return Plan(
            age, rounded(bmr).toInt(), rounded(tdee).toInt(), rounded(intake / 10).toInt() * 10,
            loss, days, weeklyLoss, sessionKcal, sessionTarget, sessionMinutes,
            warnings, suggestedEnd,
        )
    }

    /** [on] 시점의 목표 체중 — 시작부터 목표까지 선형. */
    fun targetWeight(p: DietProfile, on: Long): Double {
        // The total is at least 1 day, so a zero-length period cannot divide by zero.
        val total = max(1, days(p.startDate, p.endDate))
        // passed is clamped to 0..total, so dates before the start give the start weight and dates
        // after the end give the goal weight; e.g. 80 to 70 kg over 70 days gives 75 kg at day 35.
        val passed = min(max(days(p.startDate, on), 0), total)
        return p.startWeight + (p.goalWeight - p.startWeight) * passed / total
    }

    /** 주별 목표 체중 (최대 104주). */
    fun weeklyTargets(p: DietProfile): List<Pair<Long, Double>> {   // (주 시작일, 그 주 끝 기준 목표 체중)
        val total = max(7, days(p.startDate, p.endDate))
        // Partial weeks round up, e.g. 100 days gives 15 weeks, with a cap of 104 entries.
        val weeks = ceil(total.toDouble() / 7).toInt()
        val first = Dates.startOfDay(p.startDate)
        return (0 until min(weeks, 104)).map { w ->
            val start = Dates.addDays(first, w * 7)
            // The last week's end is capped at endDate, so its target is the goal weight.
            val end = min(Dates.addDays(start, 7), p.endDate)
            start to targetWeight(p, end)
        }
    }

    /** 그 날 먹은 끼니 목록. */
    fun meals(day: Long, logs: List<DietLog>): List<DietLog> =
        logs.filter { it.kind == DietKind.MEAL && Dates.isSameDay(it.date, day) }.sortedBy { it.date }

    /** 그 날 섭취 칼로리 합계. */
    fun intake(day: Long, logs: List<DietLog>): Int = meals(day, logs).sumOf { it.kcal }

    /** 날짜순 체중 기록. */
    fun weights(logs: List<DietLog>): List<DietLog> =
        logs.filter { it.kind == DietKind.WEIGHT && it.weight > 0 }.sortedBy { it.date }

    /** 현재 체중 — 기록이 있으면 최신, 없으면 시작 체중. */
    fun currentWeight(p: DietProfile, logs: List<DietLog>): Double = weights(logs).lastOrNull()?.weight ?: p.startWeight

    /**
     * Weights within 0.2 kg count as equal, e.g. 70.1 and 70.25.
     */
    fun nearlySame(a: Double, b: Double): Boolean = abs(a - b) < 0.2

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale.
     */
    fun kg(value: Double): String = "%.1fkg".format(Locale.US, value)

    /** 요일별로 지정한 운동 — 1~7 요일과 알려진 운동만 남긴다. */
    fun dayWorkouts(p: DietProfile): Map<Int, Workout> = p.dayWorkouts.mapNotNull { (d, raw) -> if (d in 1..7) Workout.of(raw)?.let { d to it } else null }.toMap()

    /** 요일별 운동을 저장 형식으로 넣는다. 기본 운동과 같은 값과 운동하지 않는 요일은 남기지 않는다. */
    fun withDayWorkouts(p: DietProfile, map: Map<Int, Workout>): DietProfile {
        // Uses the same WALK fallback as workout(p, weekday), so the entries that are dropped
        // match what lookups would return anyway.
        val base = Workout.of(p.workoutRaw) ?: Workout.WALK
        // Days equal to the base workout, or not in workoutDays, are dropped; sorting by weekday
        // keeps the stored map ordered.
        val filtered = map.filter { it.value != base && p.workoutDays.contains(it.key) }.mapValues { it.value.raw }.toSortedMap()
        return p.copy(dayWorkouts = filtered)
    }

    /** 그 요일의 운동 — 요일별 지정이 있으면 그걸, 없으면 기본 운동을 따른다. */
    fun workout(p: DietProfile, weekday: Int): Workout =
        dayWorkouts(p)[weekday] ?: Workout.of(p.workoutRaw) ?: Workout.WALK

    /** 운동 강도 선호. */
    fun intensity(p: DietProfile): Intensity = Intensity.of(p.intensityRaw)

    /** 그 요일의 추천 세션. 헬스는 근력 운동에 모자란 칼로리만큼 유산소를 붙인다. */
    fun session(p: DietProfile, weekday: Int, targetKcal: Int, kg: Double): Session {
        val w = workout(p, weekday)
        val i = intensity(p)

        // Gym days get fixed strength time by intensity, and incline walking fills the remaining
        // calorie gap.
        if (w == Workout.GYM) {
            val routine = gymRoutine(p, weekday)
            val strength = listOf(40, 50, 60)[i.raw]
            val strengthKcal = kcal(strength, w.met(i), kg)
            val cardioMet = 5.0
            // Example: target 583, moderate intensity, 80 kg: strength is 50 min at MET 5.0, which
            // is 333 kcal; the 250 kcal gap needs 37.5 min, which rounds up to 40 and stays within
            // the 40-minute cap.
            val cardio = min(40, minutes(max(0, targetKcal - strengthKcal), cardioMet, kg))
            val details = mutableListOf<String>()
            details.addAll(routine.exercises.map { "$it ${gymSets(i)}" })
            if (cardio > 0) details.add("마무리 유산소: 트레드밀 경사 걷기 ${cardio}분")
            return Session(w, i, strength + cardio, strengthKcal + kcal(cardio, cardioMet, kg), "헬스 · ${routine.name}", details)
        }

        val range = w.minuteRange
        // Example: WALK at moderate intensity for 550 kcal at 80 kg needs 100 min, which is
        // clamped to 90 and burns 516 kcal.
        val m = min(max(minutes(targetKcal, w.met(i), kg), range.first), range.last)
        return Session(w, i, m, kcal(m, w.met(i), kg), w.label, listOf(w.intensityDetail(i)) + tips(w))
    }

    /** 운동하는 요일별 세션을 주 순서대로. */
    fun weekSchedule(p: DietProfile, kg: Double, sessionKcal: Int): List<Pair<Int, Session>> =
        Study.weekOrder.filter { p.workoutDays.contains(it) }.map { w -> w to session(p, w, sessionKcal, kg) }

    /**
     * The when covers every enum value, so adding a Workout requires a new branch here.
     */
    private fun tips(w: Workout): List<String> = when (w) {
        Workout.WALK -> listOf()
        Workout.JUMP_ROPE -> listOf("1분 뛰고 30초 쉬기를 반복, 무릎이 아프면 걷기로 바꾸기")
        Workout.JOG, Workout.RUN -> listOf("5분 걷기로 시작·마무리, 대화가 될 정도의 숨이 기본")
        Workout.HIKING -> listOf("물과 간식 챙기기, 내리막은 천천히")
        Workout.YOGA -> listOf()
        Workout.TENNIS, Workout.BADMINTON -> listOf("경기 전 10분 몸 풀기 (어깨·손목·발목)")
        Workout.CYCLE -> listOf()
        Workout.SWIM -> listOf("처음 5분은 천천히 몸 풀기, 끝나고 스트레칭")
        Workout.HOME -> listOf("유튜브 홈트 영상을 따라 해도 좋아요")
        Workout.GYM -> listOf()
    }

    /** 강도별 헬스 세트 구성. */
    fun gymSets(i: Intensity): String = listOf("3×12-15", "4×10-12", "5×6-10")[i.raw]

    /** 주당 헬스 하는 요일 수에 맞춘 루틴 분할에서 그 요일의 루틴. */
    fun gymRoutine(p: DietProfile, weekday: Int): Routine {
        // Only days whose resolved workout is GYM count, in Study.weekOrder order, so the chosen
        // split depends on how many gym days there are.
        val gymDays = Study.weekOrder.filter { p.workoutDays.contains(it) && workout(p, it) == Workout.GYM }
        // A weekday that is not a gym day uses index 0, the first routine of the split.
        val index = gymDays.indexOf(weekday).takeIf { it >= 0 } ?: 0
        val split = when (gymDays.size) {
            0, 1 -> listOf(fullA)                  // 한 번이면 전신으로
            2 -> listOf(fullA, fullB)
            3 -> listOf(push, pull, legs)          // 밀기·당기기·하체
            4 -> listOf(upperA, lowerA, upperB, lowerB)   // 상체A·하체A·상체B·하체B
            else -> listOf(chest, back, legs, shoulders, fullB)   // 5회+ 부위 분할
        }
        // The modulo keeps the index in range; e.g. with 3 gym days, the second one gets pull.
        return split[index % split.size]
    }

    /** 활성 기간(시작일~종료일) 안의 날인지. */
    fun isRunning(p: DietProfile, day: Long): Boolean {
        // Comparing start-of-day values makes the whole end date count as active.
        val d = Dates.startOfDay(day)
        return d >= Dates.startOfDay(p.startDate) && d <= Dates.startOfDay(p.endDate)
    }

    /**
     * Wraps a Session with the compensation amount and a note; the getters forward to the session.
     */
    data class WorkoutToday(val session: Session, val extraKcal: Int, val note: String) {
        val minutes: Int get() = session.minutes
        val kcal: Int get() = session.kcal
        val workout: Workout get() = session.workout
    }

    /**
     * 그 날 추천 운동. 목표보다 100kcal 이상 더 먹었으면 그 일부만큼 운동을 늘리고,
     * 운동하지 않는 날엔 걷기로 보충한다. 할 운동이 없으면 null.
     */
    fun workout(p: DietProfile, logs: List<DietLog>, day: Long): WorkoutToday? {
        if (!isRunning(p, day)) return null
        val kg = currentWeight(p, logs)
        // The plan is recomputed with the latest logged weight and the age on that day.
        val plan = plan(p, kg, day)
        val weekday = Dates.swiftWeekday(day)
        val isWorkoutDay = p.workoutDays.contains(weekday)
        // On rest days the base is zero, so only compensation for overeating can produce a
        // workout.
        val base = if (isWorkoutDay) plan.sessionTarget else 0
        val over = intake(day, logs) - plan.intake
        // Example: eating 250 kcal over target adds 150 kcal; 90 kcal over adds nothing.
        val extra = if (over >= 100) rounded(over * COMPENSATION_SHARE).toInt() else 0
        // Returning null here makes withTodayTask remove a pending task for the day.
        if (base + extra <= 0) return null

        val session: Session
        if (isWorkoutDay) {
            session = session(p, weekday, base + extra, kg)
        } else {
            // Rest-day walks are clamped to 20..60 min; e.g. 150 kcal extra at 80 kg needs 26.2
            // min, which rounds up to 30.
            val m = min(max(minutes(extra, Workout.WALK.met(Intensity.MODERATE), kg), 20), 60)
            session = Session(Workout.WALK, Intensity.MODERATE, m, kcal(m, Workout.WALK.met(Intensity.MODERATE), kg), "걷기", listOf(Workout.WALK.intensityDetail(Intensity.MODERATE), "쉬는 날이지만 많이 먹어서 가볍게 걸어요"))
        }
        var note = if (extra > 0) "목표보다 ${over}kcal 더 먹어서 운동을 늘렸어요" else "계획한 운동"
        // When clamps leave the session more than 50 kcal short of the target, the note shifts the
        // rest to lighter eating.
        if (extra > 0 && session.kcal < base + extra - 50) note = "목표보다 ${over}kcal 더 먹었어요. 운동은 ${session.minutes}분까지만 넣고, 나머지는 다음 식사를 조금 가볍게 해요"
        // Minutes are raised to at least 10; kcal keeps the session's value.
        return WorkoutToday(session.copy(minutes = max(session.minutes, 10)), extra, note)
    }

    /** 그 날의 고정 과제 ID → 하루 1개 과제, 갱신은 덮어쓰기. */
    fun taskId(day: Long): String {
        // The seed depends only on the day key, so the same day always yields the same task id.
        val seed = "noteplanner.diet.workout|${Study.dayKey(day)}"
        // The first 16 bytes of the SHA-256 digest become the UUID bytes.
        val b = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8)).copyOf(16)
        // UUID 버전 5·RFC 변형 비트
        b[6] = (b[6].toInt() and 0x0f or 0x50).toByte()
        // Masking with 0x3f and setting 0x80 forces the top two bits to 10.
        b[8] = (b[8].toInt() and 0x3f or 0x80).toByte()
        val hex = b.joinToString("") { "%02X".format(it) }
        // The 32 uppercase hex characters are grouped as 8-4-4-4-12.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    fun taskTitle(w: WorkoutToday): String = "운동 · ${w.session.title} ${w.minutes}분 (약 ${w.kcal}kcal)"

    /**
     * withTodayTask compares this text with the stored note to decide whether to update the task.
     */
    fun taskNote(w: WorkoutToday): String = (listOf(w.note, "강도: ${w.session.intensity.label}") + w.session.details.map { "- $it" }).joinToString("\n")

    /**
     * Prefers the PROFILE_ID record, otherwise the first profile; returns null when there are
     * none.
     */
    fun profile(data: AppData): DietProfile? = data.diets.firstOrNull { it.uid == PROFILE_ID } ?: data.diets.firstOrNull()

    /**
     * 오늘의 운동 과제를 만들거나 갱신하거나 지운다.
     * 완료했거나 오늘 이후에 손댄 과제는 건드리지 않는다.
     */
    fun withTodayTask(d: AppData, now: Long = Dates.now()): AppData {
        // Unlike profile, this requires the exact PROFILE_ID record.
        val profile = d.diets.firstOrNull { it.uid == PROFILE_ID } ?: return d
        val today = Dates.startOfDay(now)
        val id = taskId(today)
        val existing = d.task(id)
        val key = Study.dayKey(today)
        val madeToday = d.dietMade == key
        // With makesTasks off, the day is treated as having no workout, so a pending task is
        // removed.
        val wanted = if (profile.makesTasks) workout(profile, d.dietLogs, today) else null
        if (wanted == null) {
            // A task is removed only if it is not done and was last updated no later than the
            // start of today.
            if (existing != null && !existing.isDone && existing.updatedAt <= today) {
                return d.copy(tasks = d.tasks.filterNot { it.uid == id })
            }
            return d
        }
        val title = taskTitle(wanted)
        val note = taskNote(wanted)
        if (existing != null) {
            if (!existing.isDone && existing.updatedAt <= today) {
                // Returns the same AppData when nothing changed, so no copy is made.
                if (existing.title == title && existing.blockMinutes == wanted.minutes && existing.note == note) return d
                val updated = existing.copy(title = title, note = note, blockMinutes = wanted.minutes)
                return d.copy(tasks = d.tasks.map { if (it.uid == id) updated else it })
            }
            return d
        }
        // 오늘 이미 만든 적이 있으면(지운 경우 포함) 다시 만들지 않는다.
        if (madeToday) return d
        // workoutStart is multiplied by 60000, so it is minutes after midnight; order combines the
        // day in seconds with that offset.
        val task = TaskItem(
            id,
            title,
            note,
            today + profile.workoutStart * 60000L,
            sortOrder = today / 1000.0 + profile.workoutStart,
            createdAt = today,
            updatedAt = today,
            hasDueTime = true,
            blockMinutes = wanted.minutes,
        )
        // Records today's key in dietMade together with adding the task.
        return d.copy(tasks = d.tasks + task, dietMade = key)
    }
}
