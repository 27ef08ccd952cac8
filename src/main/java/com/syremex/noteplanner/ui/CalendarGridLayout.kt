/*
 * Turns a day's data into grid entries and gives each a column, so overlapping entries sit side by
 * side. entries() collects events, timed tasks and study blocks with distinct ids. columns() sorts
 * them, groups overlapping runs into clusters and gives every entry in a cluster the same column
 * count.
 */
package com.syremex.noteplanner.ui

/**
 * 그리드의 동시간대 엔트리를 나란히 놓일 컬럼으로 나눈다.
 */
object CalendarGridLayout {

    /** CalendarDayData의 그리드 엔트리(이벤트 + 태스크-날짜 + 학습) 수집. */
    fun entries(d: CalendarDayData): List<CalendarGridEntry> {
        val out = d.timedEvents.map { e ->
            CalendarGridEntry(id = "e-${e.instanceId}-${e.begin}", start = e.begin, end = e.end, event = e)
        }.toMutableList()
        // Tasks with no time block on this day are skipped.
        d.tasks.forEach { t ->
            val (s, e) = t.timeBlockOn(d.day) ?: return@forEach
            val copy = d.isRepeatCopy(t)
            // A repeat copy adds its start to the id, so each date's copy stays distinct.
            out.add(CalendarGridEntry(if (copy) "t-${t.uid}-$s" else "t-${t.uid}", s, e, task = t, repeatCopy = copy))
        }
        d.study.forEach { (p, t) ->
            out.add(CalendarGridEntry(id = "s-${p.uid}-${t.first}", start = t.first, end = t.second, study = p))
        }
        return out
    }

    /**
     * 동시간대 클러스터마다 컬럼 수를 매겨 `CalendarPlacedEntry`로 반환.
     * 정렬: 시작 오름, 같은 시작은 긴 것 먼저.
     */
    fun columns(entries: List<CalendarGridEntry>): List<CalendarPlacedEntry> {
        val sorted = entries.sortedWith { a, b ->
            if (a.start == b.start) b.end.compareTo(a.end) else a.start.compareTo(b.start)
        }
        val result = ArrayList<CalendarPlacedEntry>()
        val cluster = ArrayList<CalendarPlacedEntry>()
        val columnEnds = ArrayList<Long>()          // 각 컬럼의 현재 끝 시각
        var clusterEnd = Long.MIN_VALUE

        fun flush() {
            // The count is the number of columns this cluster opened, at least 1. On the first
            // call the cluster is empty.
            cluster.forEach { it.columnCount = maxOf(columnEnds.size, 1) }
            cluster.clear(); columnEnds.clear()
        }

        for (e in sorted) {
            // Touching ends do not overlap. With 9–10 then 10–11, 10 >= 10 closes the cluster, so
            // each entry gets one column.
            if (e.start >= clusterEnd) flush()      // 겹침이 끊긴 지점 — 클러스터 마감
            // First fit: reuse the lowest column whose last entry ended by this start, otherwise
            // open a new column.
            val free = columnEnds.indexOfFirst { it <= e.start }
            val col = if (free >= 0) { columnEnds[free] = e.end; free }
                      else { columnEnds.add(e.end); columnEnds.size - 1 }
            val placed = CalendarPlacedEntry(e, col, 1)
            result.add(placed); cluster.add(placed)
            clusterEnd = maxOf(clusterEnd, e.end)
        }
        flush()
        return result
    }
}
