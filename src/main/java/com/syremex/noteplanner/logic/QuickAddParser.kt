/*
 * Turns a free-form Korean quick-add sentence into a QuickAddResult holding title text, day, time,
 * priority, project, repeat rule and reminder offset. tokenize splits the input on whitespace and
 * trims punctuation, and splitGlued merges week phrases and separates times glued to other words.
 * parse then walks the tokens with one index: each recognizer may consume several tokens and
 * copies one field into the immutable result. Order decides ownership, because a token goes to the
 * first rule that matches. Unclaimed tokens become title words, which parseDone trims before
 * joining; endsWithCommand reuses the same tokenizer.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.Dates
import com.syremex.noteplanner.model.RepeatType
import com.syremex.noteplanner.model.TaskPriority
import java.time.LocalDate

object QuickAddParser {
    /**
     * Weekday numbers run from 1 for Sunday to 7 for Saturday, and parse compares them with
     * Dates.swiftWeekday(today) and with 2 as the week's first day.
     */
    private val weekdays = listOf(
        "일요일" to 1, "월요일" to 2, "화요일" to 3, "수요일" to 4, "목요일" to 5, "금요일" to 6, "토요일" to 7,
    )
    /**
     * parseDone removes these only from the end of the title, repeatedly, so "추가 좀 해줘" loses all
     * three words.
     */
    private val trailingCommands = setOf(
        "등록", "등록해", "등록해줘", "등록해 줘", "등록하고",
        "추가", "추가해", "추가해줘", "추가하고",
        "잡아", "잡아줘", "잡고",
        "넣어", "넣어줘", "넣고",
        "해줘", "해", "하고", "그리고",
        "좀",
        "저장", "저장해", "저장해줘", "끝",
    )
    /**
     * An exist word is dropped wherever it appears and raises the flag that lets parseDone strip a
     * trailing 가/이.
     */
    private val existWords = setOf("있어", "있음", "있다", "있습니다", "있고", "있는데")
    private val remindTriggers =
        setOf("알려줘", "알려", "알려주세요", "알려줄래", "알려줄래요", "알려줘요")
    /**
     * These count as a reminder signal only as the last token, after an offset was parsed, or
     * after an explicit trigger; "알림 설정하기" keeps "알림" as a title word.
     */
    private val tailRemindTriggers = setOf("줘", "알림", "알람", "리마인드", "리마인더")
    /**
     * true means hours below 12 get 12 added; false means 12 becomes 0.
     */
    private val dayParts = listOf(
        "오전" to false, "아침" to false, "새벽" to false,
        "오후" to true, "저녁" to true, "밤" to true, "낮" to true, "점심" to true,
    )

    /**
     * Group 1 is an optional day part, the hour and an optional minute or 반; group 2 is the
     * nonempty rest, so "3시30분회의" gives "3시30분" and "회의".
     */
    private val gluedTime =
        Regex("((?:오전|오후|저녁|아침|밤|새벽|낮|점심)?\\d{1,2}시(?:\\d{1,2}분|반)?)(.+)")
    /**
     * Only applied when the previous output token is a bare hour, so that "4시 20분회의" yields "20분"
     * and "회의".
     */
    private val gluedMinute = Regex("(\\d{1,2}분)(.+)")
    private val hourOnly = Regex("(?:오전|오후|저녁|아침|밤|새벽|낮|점심)?\\d{1,2}시")
    /**
     * A remainder equal to one of these stays glued, so that stripParticle can later turn "10시에"
     * into "10시".
     */
    private val particleRest = listOf("에", "까지", "에는", "부터")

    /**
     * Three-token reminders such as "일곱 분 전" can use every entry, but the glued reminder regexes
     * accept only a subset of these words.
     */
    private val countWords = mapOf(
        "한" to 1, "두" to 2, "세" to 3, "네" to 4, "다섯" to 5, "여섯" to 6,
        "일곱" to 7, "여덟" to 8, "아홉" to 9, "열" to 10, "십" to 10, "십오" to 15,
        "이십" to 20, "삼십" to 30, "사십" to 40, "오십" to 50,
    )

    /**
     * Normalizes week words: "다음 주에" becomes "다음주", "다음 다음주" becomes "다다음주", and "이번 주" or "이번주"
     * disappears entirely. Merged tokens lose their 에 particle.
     */
    fun splitGlued(tokens: List<String>): List<String> {
        val out = mutableListOf<String>()
        for (t in tokens) when {
            (t == "주" || t == "주에") && out.lastOrNull() == "다음" -> out[out.lastIndex] = "다음주"
            (t == "주" || t == "주에") && out.lastOrNull() == "다다음" -> out[out.lastIndex] = "다다음주"
            (t == "다음주" || t == "다음주에") && out.lastOrNull() == "다음" -> out[out.lastIndex] = "다다음주"
            t == "다음다음주" || t == "다음다음주에" -> {
                out.add("다다음주")
            }
            (t == "주" || t == "주에") && out.lastOrNull() == "이번" -> out.removeAt(out.size - 1)
            t == "이번주" || t == "이번주에" -> {
                // no-op
            }
            else -> {
                val m = gluedTime.matchEntire(t)
                if (m != null) {
                    val rest = m.groupValues[2]
                    // A rest starting with 간 means a duration such as "3시간전" and stays whole, so
                    // remindOffset can read it.
                    if (!rest.startsWith("간") && rest !in particleRest) {
                        out += m.groupValues[1]; out += rest; continue
                    }
                }
                val mm = gluedMinute.matchEntire(t)
                val prev = out.lastOrNull()
                // The prev check keeps "20분회의" unsplit when it does not follow an hour.
                if (mm != null && prev != null && hourOnly.matchEntire(prev) != null) {
                    val rest = mm.groupValues[2]
                    // A rest starting with 전 keeps "10분전" whole, so it reaches remindGlued as a
                    // reminder offset.
                    if (!rest.startsWith("전") && rest !in particleRest) {
                        out += mm.groupValues[1]; out += rest; continue
                    }
                }
                out += t
            }
        }
        return out
    }

    /**
     * Tokens that trimming empties, such as a lone "?", are filtered out.
     */
    private fun tokenize(text: String): List<String> = buildList {
        val cur = StringBuilder()
        for (c in text) {
            if (c.isWhitespace()) {
                if (cur.isNotEmpty()) {
                    add(cur.toString()); cur.clear()
                }
            } else cur.append(c)
        }
        if (cur.isNotEmpty()) add(cur.toString())
    }.map(::cleanToken).filter { it.isNotEmpty() }

    fun endsWithCommand(text: String): Boolean {
        val words = tokenize(text)
        val last = words.lastOrNull() ?: return false
        // Joining the last two tokens lets "추가 해줘" match "추가해줘"; empty input returned false above.
        val pair = if (words.size >= 2) words[words.size - 2] + last else last
        return last in endCommands || pair in endCommands
    }

    /**
     * today, the start of the day of now, is the base for every relative date. projects is
     * searched in list order for # tags.
     */
    fun parse(input: String, now: Long = Dates.now(), projects: List<String> = emptyList()): QuickAddResult {
        var result = QuickAddResult(title = "")
        val words = mutableListOf<String>()
        val today = Dates.startOfDay(now)
        // This is set by 다음주/다다음주 and read by the weekday branch, so "다음주 화요일" only works when the
        // week word comes first.
        var weeksAhead = 0
        val tokens = splitGlued(tokenize(input))
        var sawRemindTrigger = false
        var sawExistWord = false

        var i = 0
        while (i < tokens.size) {
            var token = tokens[i]
            val lower = token.lowercase()

            // "정각에 / 전날 / N분 전 / N시간 전 / N일 전(에)" → 리마인더 자동 설정
            remindOffset(tokens, i)?.let { (mins, span) ->
                result = result.copy(remindMinutes = mins)
                // span counts the offset tokens; together with i++ the index lands just past them.
                i += span - 1
                i++; continue
            }

            // "알려줘 / 알림 / 리마인드(더)" — 알림 설정 신호 (날짜/시간 파싱은 그대로 진행)
            if (token in remindTriggers ||
                (token in tailRemindTriggers && (i == tokens.size - 1 || result.remindMinutes != null || sawRemindTrigger))
            ) {
                // Trigger tokens never become title words; parseDone later turns the flag into an
                // on-time reminder.
                sawRemindTrigger = true
                i++; continue
            }

            // 있어/있음 — "정보 파일 있어" 같은 관용구.
            // 작업 이름과 분리해 버리고, 바로 앞에 붙은 주격조사(가/이)도 함께 정리한다.
            if (token in existWords) { sawExistWord = true; i++; continue }

            // 조사 붙은 말 정리: "화요일에" → "화요일", "10시에" → "10시"
            token = stripParticle(token)

            // 우선순위
            priorityNumber.matchEntire(lower)?.let {
                // The regex limits the digit to 1–3, so the index is always valid: "!1" gives HIGH
                // and "!p3" gives LOW, and lowercase lets "!P2" match.
                val prio = listOf(TaskPriority.HIGH, TaskPriority.MEDIUM, TaskPriority.LOW)[it.groupValues[1].toInt() - 1]
                result = result.copy(priority = prio)
                i++; continue
            }
            priorityBangs.matchEntire(lower)?.let {
                // The number of bangs is passed on, so "!!" calls TaskPriority.of(2). cleanToken
                // leaves "!" tokens untrimmed so they arrive here.
                result = result.copy(priority = TaskPriority.of(lower.length))
                i++; continue
            }

            // 프로젝트: "#앱출시" → projects 목록에서 매칭 (공백·대소문자 무시, 앞부분 일치도 허용)
            if (token.startsWith("#") && token.length > 1) {
                val raw = token.drop(1)
                // An exact match wins over a prefix match; "#앱" picks the first project in the
                // list whose normalized name starts with "앱". With no match, the tag stays in the
                // title.
                val key = raw.replace(" ", "").lowercase()
                val found = projects.firstOrNull { it.replace(" ", "").lowercase() == key }
                    ?: projects.firstOrNull { it.replace(" ", "").lowercase().startsWith(key) }
                if (found != null) {
                    result = result.copy(projectName = found)
                    i++; continue
                }
            }

            // 반복 관용구
            when (token) {
                "매일" -> {
                    result = result.copy(repeatType = RepeatType.DAILY); i++; continue
                }
                "매주" -> {
                    result = result.copy(repeatType = RepeatType.WEEKLY); i++; continue
                }
                "격주" -> {
                    result = result.copy(repeatType = RepeatType.WEEKLY, repeatInterval = 2); i++; continue
                }
                "매달", "매월" -> {
                    result = result.copy(repeatType = RepeatType.MONTHLY); i++; continue
                }
                "매년" -> {
                    result = result.copy(repeatType = RepeatType.YEARLY); i++; continue
                }
            }
            // N일/N주마다, 매 N일/주 (공백 허용: "3일 한 번", "3주 한 번")
            everyN.matchEntire(token)?.let {
                // Example: "3일마다" gives n=3, DAILY; "매2주" gives WEEKLY, 2; "2개월마다" or "2달마다" gives
                // MONTHLY. A bare "3일" is not a repeat and falls through.
                val n = it.groupValues[1].toIntOrNull()
                if (n != null && n > 0 &&
                    (token.endsWith("마다") || token.startsWith("매") ||
                        (i + 1 < tokens.size && tokens[i + 1] == "한"))
                ) {
                    val type = when (it.groupValues[2]) {
                        "일" -> RepeatType.DAILY
                        "주" -> RepeatType.WEEKLY
                        else -> RepeatType.MONTHLY
                    }
                    result = result.copy(repeatType = type, repeatInterval = n)
                    // "3일 한 번" consumes three tokens; the startsWith check also accepts forms like
                    // "번씩".
                    if (i + 2 < tokens.size && tokens[i + 1] == "한" && tokens[i + 2].startsWith("번")) i += 2
                    i++; continue
                }
            }

            // "첫째/둘째/셋째/넷째/다섯째/마지막 + 요일" → 이번 달(지났으면 다음 달)의 해당 날짜
            weekOrdinal(tokens, i)?.let { (ord, weekday, span) ->
                val nth = RepeatType.weekdayDateMs(weekday, ord, today)
                val curDay = Dates.localDate(today).dayOfMonth
                // If this month's date is past, adding 32 − dayOfMonth days always lands in the
                // next month: from the 30th of a 31-day month, +2 gives the 1st.
                val day = if (nth >= today) nth else RepeatType.weekdayDateMs(weekday, ord, Dates.addDays(today, 32 - curDay))
                result = result.copy(day = day)
                // 매월 반복이면 "매월 N번째 ~요일" 반복으로 기록,
                // 마지막 주(-1)는 월말 전용 타입으로 기록
                if (result.repeatType == RepeatType.MONTHLY || result.repeatType == RepeatType.MONTHLY_WEEKDAY) {
                    result = result.copy(
                        repeatType = if (ord in 0..4) RepeatType.MONTHLY_WEEKDAY else RepeatType.MONTHLY_LAST_WEEKDAY,
                        repeatInterval = if (ord < 0) 1 else minOf(ord, 4),
                    )
                }
                i += span - 1
                i++; continue
            }

            // 날짜: 오늘/내일/모레/글피, 다음주(요일), 5/20, 5월 20일
            when (token) {
                "오늘" -> { result = result.copy(day = today); i++; continue }
                "내일" -> { result = result.copy(day = Dates.addDays(today, 1)); i++; continue }
                "모레" -> { result = result.copy(day = Dates.addDays(today, 2)); i++; continue }
                "글피" -> { result = result.copy(day = Dates.addDays(today, 3)); i++; continue }
                "다음주" -> {
                    weeksAhead = 1
                    // An earlier explicit day is kept; 다다음주 below always overrides the day with
                    // today plus 14.
                    result = result.copy(day = result.day ?: Dates.addDays(today, 7))
                    i++; continue
                }
                "다다음주" -> {
                    weeksAhead = 2
                    result = result.copy(day = Dates.addDays(today, 14))
                    i++; continue
                }
            }
            weekdayNumber(token)?.let { weekday ->
                val delta = ((weekday - Dates.swiftWeekday(today)) + 7) % 7
                val day = if (weeksAhead > 0) {
                    // 다음주(주=월~일 기준): 다음주 월요일로부터 N주 뒤
                    val nextWeekMonday = Dates.addDays(Dates.startOfWeek(today, 2), 7 * weeksAhead)
                    // The offset counts from Monday, so Sunday (1) gives (1−2+7)%7 = 6, the last
                    // day of that week.
                    Dates.addDays(nextWeekMonday, ((weekday - 2) + 7) % 7)
                } // "다음주 화요일"
                else Dates.addDays(today, if (delta == 0) 7 else delta)  // 오늘 요일을 말하면 다음 주로
                result = result.copy(day = day)
                i++; continue
            }
            slashDate.matchEntire(token)?.let {
                // Groups are month then day, as in "5/20" or "5.20"; if makeDate rejects the
                // values the token falls through to later rules.
                makeDate(it.groupValues[1].toInt(), it.groupValues[2].toInt(), today)
                    ?.let { day -> result = result.copy(day = day); i++; continue }
            }
            monthOnly.matchEntire(token)?.let {
                // "5월 20일" (공백 허용)
                if (i + 1 < tokens.size) dayToken.matchEntire(tokens[i + 1])?.let { dt ->
                    makeDate(it.groupValues[1].toInt(), dt.groupValues[1].toInt(), today)
                        ?.let { day -> result = result.copy(day = day); i += 2; continue }
                }
            }
            monthDay.matchEntire(token)?.let {
                makeDate(it.groupValues[1].toInt(), it.groupValues[2].toInt(), today)
                    ?.let { day -> result = result.copy(day = day); i++; continue }
            }

            // 시간: 10:30, 10시, 10시30분, 4시반, "4시 반", "8시 15분", "오후 3시", "오후3시"
            //       오전/오후 없이 1~6시는 오후로 본다
            var pm: Boolean? = null
            var timeToken = token
            var timeSpan = 1
            // Three cases: a lone day part takes its time from the next token (timeSpan 2), a
            // glued form such as "오후3시" is split, and any other token is parsed as is. A lone day
            // part at the end leaves pm null and becomes a title word.
            val exactPart = dayParts.firstOrNull { token == it.first }
            if (exactPart != null && i + 1 < tokens.size) {
                pm = exactPart.second; timeToken = stripParticle(tokens[i + 1]); timeSpan = 2
            } else dayParts.firstOrNull { token.startsWith(it.first) && token.length > it.first.length }
                ?.let { pm = it.second; timeToken = stripParticle(token.drop(it.first.length)) }

            // If no time parses, the day-part token itself becomes a title word and the next token
            // is handled on the next pass.
            parseTime(timeToken)?.let { hm ->
                var (h, m) = hm
                // Minutes come from the next token only when none were parsed and there is no
                // colon: "4시 반" gives 30 and "8시 15분" gives 15. In "8시 15분 전", "15분" is left for
                // the reminder offset.
                if (m == 0 && ":" !in timeToken && i + timeSpan < tokens.size) {
                    val next = tokens[i + timeSpan]
                    val after = tokens.getOrNull(i + timeSpan + 1)
                    if (next == "반" || next == "반에") { m = 30; timeSpan++ }
                    else minuteToken.matchEntire(next)?.groupValues?.get(1)?.toIntOrNull()
                        ?.takeIf { it < 60 && after != "전" && after != "전에" }?.let { m = it; timeSpan++ }
                }
                // Example: "오후 3시" gives 15, "오전 12시" gives 0, a bare "3시" gives 15, "7시" stays 7,
                // and "3:00" stays 3. "밤 12시" is midnight: hour 0 of the next day (no day → tomorrow).
                if (pm == true && h < 12) h += 12
                if (pm == false && h == 12) h = 0
                if (pm == null && h in 1..6 && ":" !in timeToken) h += 12
                if (token.startsWith("밤") && h == 12) {
                    h = 0; result = result.copy(day = Dates.addDays(result.day ?: today, 1))
                }
                result = result.copy(hour = h, minute = m)
                i += timeSpan
                continue
            }

            // The word is stored after particle stripping, so a date-like "내일에" that reached here
            // would lose 에, while "파일에" keeps it.
            words += token
            i++
        }
        return parseDone(result, words, sawRemindTrigger, sawExistWord)
    }

    private fun parseDone(
        result: QuickAddResult,
        words: MutableList<String>,
        sawRemindTrigger: Boolean,
        sawExistWord: Boolean,
    ): QuickAddResult {
        // 끝에 붙은 명령어 제거
        while (words.isNotEmpty() && words.last() in trailingCommands) words.removeAt(words.lastIndex)
        // 있어/있음 관용구에 붙은 주격조사 정리: "정보 파일가" → "정보 파일"
        // (두 글자 이하 토큰은 건드리지 않음)
        if (sawExistWord && words.isNotEmpty()) {
            // Only the last word is trimmed, and only if it is longer than two characters: "파일가"
            // becomes "파일", while a word like "나이" stays untouched.
            val last = words.last()
            if (last.length > 2 && (last.endsWith("가") || last.endsWith("이"))) {
                words[words.lastIndex] = last.dropLast(1)
            }
        }
        // "~ 알려줘"는 리마인더 요청 — 기준 없이 정각으로 설정
        if (sawRemindTrigger && result.remindMinutes == null) {
            // The on-time value 0 applies only when no explicit offset was parsed.
            return result.copy(remindMinutes = 0, title = words.joinToString(" "))
        }
        return result.copy(title = words.joinToString(" "))
    }

    private fun cleanToken(token: String): String {
        if (token.startsWith("!")) return token
        // Example: "내일!" becomes "내일", while a token starting with "!" keeps its bangs for the
        // priority rules.
        return token.trimEnd { it in ".,?!。~" }
    }

    private fun weekdayNumber(token: String): Int? =
        weekdays.firstOrNull { (name, _) -> name == token || name.take(1) + "요일" == token }?.second

    /**
     * Accepts "둘째 화요일", "둘째주 화요일", "둘째 주의 화요일" and a weekday with a particle. Returns (ordinal,
     * weekday, tokens consumed), where the token count is 2 or 3.
     */
    private fun weekOrdinal(tokens: List<String>, i: Int): Triple<Int, Int, Int>? {
        val first = tokens[i]
        val head = listOf("주에", "주").firstOrNull { first.endsWith(it) && first.length > it.length }
            ?.let { first.dropLast(it.length) } ?: first
        val ord = ordinals[head] ?: return null
        var j = i + 1
        if (j < tokens.size && tokens[j] in listOf("주", "주에", "주의")) j++
        if (j >= tokens.size) return null
        val token = stripParticle(tokens[j])
        return weekdayNumber(token)?.let { Triple(ord, it, j - i + 1) }
    }

    private fun stripParticle(token: String): String {
        for (p in listOf("에는", "까지", "에")) {
            // The length check keeps a bare particle such as "에" from being stripped to nothing.
            if (token.endsWith(p) && token.length > p.length) {
                val core = token.dropLast(p.length)
                // 날짜/요일/시간으로 읽히는 토큰에만 조사 제거. "파일에" 같은 말엔 적용 안 함
                val isDate = core in listOf("오늘", "내일", "모레", "글피", "다음주", "다다음주") || weekdayNumber(core) != null
                // numericDate accepts "5/20", "5월20일" and "5월", so a particle after any of these
                // is removed.
                val isShortTime = numericDate.matchEntire(core) != null
                // The 오전/오후 prefix is skipped before parseTime, so "오후3시에" strips to "오후3시".
                val isLongTime = parseTime(if (core.startsWith("오전") || core.startsWith("오후")) core.drop(2) else core) != null
                if (isDate || isShortTime || isLongTime) return core
            }
        }
        return token
    }

    /** "정각에", "전날", "3분 전", "1시간 전", "3일 전(에)" → (리마인드 분, 소비한 토큰 수) */
    private fun remindOffset(tokens: List<String>, i: Int): Pair<Int, Int>? {
        val t = tokens[i]
        if (t in listOf("정각에", "정각", "제시간에", "시간맞춰")) return 0 to 1
        if (t == "시간" && nextToken(i, tokens, 1) == "맞춰") return 0 to 2
        if (t == "전날" || t == "전날에") return 1440 to 1
        remindGlued.matchEntire(t)?.let { m ->
            minutesFor(m.groupValues[1], m.groupValues[2])?.let { return it to 1 }
        }
        // "하루 전에" (약속 하루 전)
        if ((t == "하루전" || t == "하루전에")) return 1440 to 1
        if (t == "하루" && isBeforeMarker(nextToken(i, tokens, 1))) return 1440 to 2
        remindAmount.matchEntire(t)?.let { m ->
            if (isBeforeMarker(nextToken(i, tokens, 1))) {
                minutesFor(m.groupValues[1], m.groupValues[2])?.let { return it to 2 }
            }
        }
        // In this three-token form the count stands alone, so any digits or countWords entry
        // works.
        nextToken(i, tokens, 1)?.let { unit ->
            if (unit in listOf("분", "시간", "일") && isBeforeMarker(nextToken(i, tokens, 2))) {
                minutesFor(t, unit)?.let { return it to 3 }
            }
        }
        return null
    }

    private fun nextToken(i: Int, tokens: List<String>, k: Int): String? =
        if (i + k < tokens.size) tokens[i + k] else null

    private fun isBeforeMarker(s: String?) = s == "전" || s == "전에" || s == "전에는"

    private fun minutesFor(count: String, unit: String): Int? {
        // Digits are tried first, then count words: "두" with "시간" gives 120. Zero or an unknown
        // unit gives null, so the token is not a reminder.
        val n = count.toIntOrNull() ?: countWords[count] ?: return null
        if (n <= 0) return null
        return when (unit) {
            "분" -> n
            "시간" -> n * 60
            "일" -> n * 1440
            else -> null
        }
    }

    private val priorityNumber = Regex("!p?([1-3])")
    private val priorityBangs = Regex("!{1,3}")
    /**
     * Group 1 is the count and group 2 the unit; 개월 and 달 both map to MONTHLY in parse.
     */
    private val everyN = Regex("매?(\\d{1,2})(일|주|개월|달)(?:마다|에)?")
    private val slashDate = Regex("(\\d{1,2})[/.](\\d{1,2})")
    private val monthOnly = Regex("(\\d{1,2})월")
    private val dayToken = Regex("(\\d{1,2})일(에|까지|에는)?")
    private val monthDay = Regex("(\\d{1,2})월(\\d{1,2})일")
    private val minuteToken = Regex("(\\d{1,2})분(에|까지)?")
    private val ordinals = mapOf(
        "첫째" to 1, "첫번째" to 1, "둘째" to 2, "두번째" to 2, "셋째" to 3, "세번째" to 3,
        "넷째" to 4, "네번째" to 4, "다섯째" to 5, "마지막" to -1,
    )
    private val numericDate = Regex("(\\d{1,2})[/.](\\d{1,2})|(\\d{1,2})월(\\d{1,2})일|(\\d{1,2})월")
    private val remindGlued =
        Regex("(\\d+|한|두|세|네|다섯|여섯|열|십오|이십|삼십|사십|오십)\\s?(분|시간|일)전(에|에는)?")
    private val remindAmount = Regex("(\\d+|한|두|세|네|다섯|여섯|열|십오|이십|삼십|사십|오십)(분|시간|일)")
    private val colonTime = Regex("(\\d{1,2}):(\\d{2})")
    /**
     * Group 2 holds 반 or the minute phrase, and group 3 holds only the minute digits.
     */
    private val koreanTime = Regex("(\\d{1,2})시(반|(\\d{1,2})분)?")
    /**
     * Only endsWithCommand uses these, separately from the trailingCommands stripped in parseDone.
     */
    private val endCommands =
        setOf(
            "알려줘",
            "알려줘요",
            "알려주세요",
            "추가",
            "추가해",
            "추가해줘",
            "추가해주세요",
            "등록",
            "등록해",
            "등록해줘",
            "등록해주세요",
            "저장",
            "저장해",
            "저장해줘",
            "저장해주세요",
        )

    private fun parseTime(token: String): Pair<Int, Int>? {
        colonTime.matchEntire(token)?.let {
            val h = it.groupValues[1].toInt(); val m = it.groupValues[2].toInt()
            // Colon times must have an hour below 24 and minutes below 60, so "24:00" and "10:60"
            // return null.
            if (h < 24 && m < 60) return h to m
        }
        koreanTime.matchEntire(token)?.let {
            val h = it.groupValues[1].toInt()
            if (h < 24) return when {
                it.groupValues[2] == "반" -> h to 30
                it.groups[3]?.value != null -> h to it.groups[3]!!.value.toInt()
                else -> h to 0
            }
        }
        return null
    }

    private fun makeDate(month: Int, day: Int, today: Long): Long? {
        if (month !in 1..12 || day !in 1..31) return null
        val year = Dates.localDate(today).year
        // The year comes from today; a day the month lacks, such as 2/30, gives null.
        var date = runCatching { LocalDate.of(year, month, day) }.getOrNull() ?: return null
        var ms = Dates.ms(date)
        // Only a date earlier than today moves a year ahead: on 1 December, "1/5" gives the coming
        // January.
        if (ms < today) {
            date = date.plusYears(1)
            ms = Dates.ms(date)
        }
        return ms
    }
}
