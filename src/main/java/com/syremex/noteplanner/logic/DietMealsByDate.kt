/*
 * Orders diet log entries by ascending date with compareValues, which puts a null date first.
 */
package com.syremex.noteplanner.logic

import com.syremex.noteplanner.model.DietLog

/** Soonest date first (later date at the bottom). */
class DietMealsByDate : Comparator<DietLog> {
    override fun compare(a: DietLog, b: DietLog) = compareValues(a.date, b.date)
}
