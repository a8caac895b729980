/*
 * Identifies a timesheet cell by row and day.
 */
package com.renlenia.app.timesheet

data class TimesheetCellTarget(val row: Int, val day: Int)
