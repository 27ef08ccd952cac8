/*
 * The calendar's two bodies. CalendarTimeGrid (일/주) puts a day header, an all-day strip and a
 * 24-hour grid per day; blocks come from CalendarGridLayout and sit side by side when they overlap,
 * and a click on an empty hour hands that hour back. CalendarMonthView fills whole weeks with one
 * CalendarMonthChip line per item. Repeat copies are muted.
 */
package com.syremex.noteplanner.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max

import com.syremex.noteplanner.logic.Study
import com.syremex.noteplanner.model.Dates

/**
 * Height of one hour row, so a day column is 24 × 48 = 1152dp tall.
 */
private val HOUR = 48.dp
/**
 * Width of the hour-label column. The day header and all-day strip are indented by it so their
 * columns line up with the grid.
 */
private val GUTTER = 52.dp

/** 하루의 종일 항목(기기 종일 일정 + 시간 블록 없는 할 일)을 그리드 엔트리 꼴로. */
private fun allDayEntries(d: CalendarDayData): List<CalendarGridEntry> =
    d.events.filter { it.allDay }.map { CalendarGridEntry("e-${it.instanceId}", d.day, d.day, event = it) } +
        d.tasks.filter { it.timeBlockOn(d.day) == null }
            .map { CalendarGridEntry("t-${it.uid}", d.day, d.day, task = it, repeatCopy = d.isRepeatCopy(it)) }

/** 엔트리 한 줄의 모양: 일정은 달력 색, 할 일은 우선순위 색(없으면 액센트), 학습은 액센트. */
@Composable
private fun chipOf(e: CalendarGridEntry, timed: Boolean): CalendarMonthChip {
    // The title falls back from task to study block to event. The bar uses the event's own colour,
    // else the task's priority colour, else the accent for study blocks.
    val t = mono()
    val title = e.task?.title ?: e.study?.let { Study.taskTitle(it) } ?: e.event?.title.orEmpty()
    val bar = e.event?.let { Color(it.color) } ?: e.task?.let { TaskPriorityColor(t)(it.priority) } ?: t.accent
    // Timed chips are prefixed with their start time, e.g. "09:00 title".
    return CalendarMonthChip(if (timed) "${Dates.time(e.start)} $title" else title, bar, e.repeatCopy)
}

@Composable
private fun ChipLine(chip: CalendarMonthChip, onClick: () -> Unit) {
    val t = mono()
    Row(
        Modifier.fillMaxWidth().height(18.dp).background(t.hover, RoundedCornerShape(3.dp)).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Muted chips, which mark repeat copies, get a line-coloured bar and muted text.
        Box(Modifier.width(3.dp).fillMaxHeight().background(if (chip.muted) t.line else chip.bar))
        MonoText(chip.title, Modifier.padding(horizontal = 4.dp), size = 10, color = if (chip.muted) t.muted else t.text, maxLines = 1)
    }
}

@Composable
private fun DayLabel(day: Long, modifier: Modifier) {
    val t = mono()
    // Today's label is bold and in the accent colour.
    val today = Dates.isToday(day)
    // dayNames is indexed by swiftWeekday minus one, so the weekday number is treated as 1-based.
    MonoText(
        "${Study.dayNames[Dates.swiftWeekday(day) - 1]} ${Dates.localDate(day).dayOfMonth}", modifier,
        size = 12, color = if (today) t.accent else t.muted, weight = if (today) FontWeight.Bold else FontWeight.Normal,
    )
}

/** 일/주 보기: 날짜 머리, 종일 줄, 시간 그리드. [onSlot]은 빈 시간 칸의 시작 시각을 받는다. */
@Composable
internal fun CalendarTimeGrid(days: List<Long>, range: CalendarRangeData, open: (CalendarGridEntry) -> Unit, onSlot: (Long) -> Unit) {
    val t = mono()
    // One CalendarDayData per shown day, in the same order as days, so data, placed and days share
    // indexes.
    val data = days.map { range.day(it) }
    // Each day's timed entries, split into side-by-side columns where they overlap.
    val placed = data.map { CalendarGridLayout.columns(CalendarGridLayout.entries(it)) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = GUTTER)) {
            days.forEach { DayLabel(it, Modifier.weight(1f).padding(6.dp)) }
        }
        // The all-day strip is capped at 100dp and scrolls on its own when a day has more.
        Row(Modifier.fillMaxWidth().heightIn(max = 100.dp).verticalScroll(rememberScrollState())) {
            MonoText("종일", Modifier.width(GUTTER).padding(6.dp), size = 10, color = t.muted)
            data.forEach { d ->
                Column(Modifier.weight(1f).padding(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    allDayEntries(d).forEach { e -> ChipLine(chipOf(e, false)) { open(e) } }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
        // 처음 보일 시각: 이 범위의 가장 이른 블록 한 시간 전, 없으면 7시.
        val hourPx = with(LocalDensity.current) { HOUR.roundToPx() }
        // Hour of the earliest timed block across all shown days; with none, the default 8 minus
        // one gives 7.
        val firstHour = placed.flatten().minOfOrNull { Dates.hour(it.entry.start) } ?: 8
        // For example, an earliest block at 9:30 starts the view at 8:00, scrolled 8 × 48dp, while
        // a block at hour 0 stays at the top. Keyed on the first day and the day count, so it
        // resets when the range changes but not when entries are added inside it.
        val scroll = remember(days.first(), days.size) { ScrollState(hourPx * (firstHour - 1).coerceAtLeast(0)) }
        Row(Modifier.fillMaxSize().verticalScroll(scroll)) {
            Column(Modifier.width(GUTTER)) {
                // The 24 labels of HOUR height match the 24 hour cells in each DayColumn.
                repeat(24) { h -> MonoText("%02d:00".format(h), Modifier.height(HOUR).padding(horizontal = 6.dp), size = 10, color = t.muted) }
            }
            days.forEachIndexed { i, day -> DayColumn(day, placed[i], open, onSlot, Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun DayColumn(day: Long, placed: List<CalendarPlacedEntry>, open: (CalendarGridEntry) -> Unit, onSlot: (Long) -> Unit, modifier: Modifier) {
    val t = mono()
    // BoxWithConstraints supplies maxWidth for splitting overlap columns; the line drawn behind is
    // the column's left border.
    BoxWithConstraints(modifier.height(HOUR * 24).drawBehind { drawLine(t.line, Offset.Zero, Offset(0f, size.height)) }) {
        Column {
            // One clickable cell per hour reports its start time through onSlot. Blocks are drawn
            // later in the same box, so they sit on top and take the clicks over them.
            repeat(24) { h ->
                Box(
                    Modifier.fillMaxWidth().height(HOUR)
                        .drawBehind { drawLine(t.line, Offset.Zero, Offset(size.width, 0f)) }
                        .clickable { onSlot(Dates.at(day, h)) },
                )
            }
        }
        placed.forEach { p ->
            val e = p.entry
            // 하루 밖으로 넘친 부분은 자른다(분 단위, 자정 기준).
            val from = ((e.start - day) / 60_000f).coerceIn(0f, 1440f)
            // to is held at least at from, so the height is never negative.
            val to = ((e.end - day) / 60_000f).coerceIn(from, 1440f)
            // Each overlap column gets an equal share, e.g. with 3 columns a block in column 2
            // starts two thirds across.
            val width = maxWidth / p.columnCount
            val chip = chipOf(e, false)
            // Height has an 18dp floor, so a 15-minute block (12dp) still shows. Repeat copies,
            // study blocks and other entries get different fills, and study blocks also get an
            // accent border.
            Column(
                Modifier.offset(x = width * p.column, y = HOUR * (from / 60f))
                    .width(width).height(max(HOUR * ((to - from) / 60f), 18.dp)).padding(1.dp)
                    .background(if (e.repeatCopy) t.hover else if (e.study != null) t.side else t.accentSoft, RoundedCornerShape(4.dp))
                    .border(1.dp, if (e.study != null) t.accent else t.bg, RoundedCornerShape(4.dp))
                    .clipToBounds().clickable { open(e) }.padding(horizontal = 5.dp, vertical = 2.dp),
            ) {
                Box(Modifier.fillMaxWidth().height(2.dp).background(if (chip.muted) t.line else chip.bar))
                MonoText(chip.title, size = 11, color = if (chip.muted) t.muted else t.text, weight = FontWeight.Medium, maxLines = 2)
                MonoText("${Dates.time(e.start)}–${Dates.time(e.end)}", size = 10, color = t.muted, maxLines = 1)
            }
        }
    }
}

/** 월 보기: [days]는 그 달을 덮는 온전한 주들. 칸마다 들어가는 만큼 줄을 보이고 나머지는 +n. */
@Composable
internal fun CalendarMonthView(days: List<Long>, date: Long, range: CalendarRangeData, open: (CalendarGridEntry) -> Unit) {
    val t = mono()
    // Month of the shown date, used to mute days that belong to neighbouring months.
    val month = Dates.localDate(date).monthValue
    Column(Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp, bottom = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // The first week gives the weekday headers, since every week in days starts on the
            // same weekday.
            days.take(7).forEach {
                MonoText(Study.dayNames[Dates.swiftWeekday(it) - 1], Modifier.weight(1f).padding(6.dp), size = 12, color = t.muted)
            }
        }
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                week.forEach { day ->
                    val d = range.day(day)
                    // All-day entries come first, then timed ones by start time; the flag adds the
                    // time prefix to timed chips.
                    val items = allDayEntries(d).map { it to false } +
                        CalendarGridLayout.entries(d).sortedBy { it.start }.map { it to true }
                    BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().border(0.5.dp, t.line).padding(3.dp)) {
                        // 20dp is kept for the day number, and each line counts as 20dp (an 18dp
                        // chip plus a 2dp gap), e.g. a 110dp cell fits 4.
                        val fit = ((maxHeight - 20.dp) / 20.dp).toInt().coerceAtLeast(0)
                        // When not all items fit, one line is given up for the "+n" text: 6 items
                        // with room for 4 show 3 and "+3".
                        val shown = if (items.size > fit) (fit - 1).coerceAtLeast(0) else items.size
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            val today = Dates.isToday(day)
                            MonoText(
                                "${Dates.localDate(day).dayOfMonth}", size = 11,
                                color = if (today) t.accent else if (Dates.localDate(day).monthValue != month) t.muted else t.text,
                                weight = if (today) FontWeight.Bold else FontWeight.Normal,
                            )
                            items.take(shown).forEach { (e, timed) -> ChipLine(chipOf(e, timed)) { open(e) } }
                            if (shown < items.size) MonoText("+${items.size - shown}", size = 10, color = t.muted)
                        }
                    }
                }
            }
        }
    }
}
