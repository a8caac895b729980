/*
 * Person on a timesheet, with id and name compared together as a data class.
 */
package com.renlenia.app.timesheet

data class TimesheetPerson(val id: String, val name: String)
