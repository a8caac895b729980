/*
 * Helpers for moving down the timesheet grid and for finding today's column.
 */
package com.renlenia.app.timesheet

import java.util.Calendar

object TimesheetNavigation {
    fun next(row: Int, day: Int, people: Int): TimesheetCellTarget? {
        require(row in 0 until people && day in 1..31)
        return if (row + 1 < people) TimesheetCellTarget(row + 1, day) else null
    }

    fun todayDay(year: Int, month: Int, now: Calendar): Int? =
        now[Calendar.DAY_OF_MONTH].takeIf {
            // Calendar.MONTH is zero-based, so January is read as 0 and compared as month 1.
            year == now[Calendar.YEAR] && month == now[Calendar.MONTH] + 1
        }
}
