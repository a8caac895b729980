/*
 * Turns timesheets into Java Properties text and back. Each sheet is flattened under an index
 * prefix such as sheet.0., which holds its fields, its people rows and its hour cells. encode
 * validates every sheet and rejects duplicate ids before writing. decode reads the same keys back,
 * rebuilds each Timesheet and passes it through TimesheetRules.validate, so both directions
 * enforce the same limits. Hour keys are stored unchanged after the hours. prefix.
 */
package com.renlenia.app.timesheet

import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

object TimesheetCodec {
    fun encode(sheets: List<Timesheet>): String {
        require(sheets.size <= TimesheetRules.MAX_SHEETS)
        require(sheets.map { it.id }.distinct().size == sheets.size)
        val values = Properties()
        values["version"] = "1"
        values["count"] = sheets.size.toString()
        sheets.forEachIndexed { index, sheet ->
            TimesheetRules.validate(sheet)
            val prefix = "sheet.$index."
            values[prefix + "id"] = sheet.id
            values[prefix + "title"] = sheet.title
            values[prefix + "year"] = sheet.year.toString()
            values[prefix + "month"] = sheet.month.toString()
            values[prefix + "people"] = sheet.people.size.toString()
            sheet.people.forEachIndexed { row, person ->
                values[prefix + "person.$row.id"] = person.id
                values[prefix + "person.$row.name"] = person.name
            }
            // The hour key, in the form personId/day, is appended unchanged, so decode can recover
            // it by stripping the prefix.
            sheet.hours.forEach { (key, value) -> values[prefix + "hours." + key] = value }
        }
        // The UTF-8 size limit is checked only after the whole text is built, so an oversized
        // result throws instead of being cut short.
        return StringWriter().also { values.store(it, "Renlenia Timesheets v1") }.toString()
            .also { require(it.toByteArray(Charsets.UTF_8).size <= 33_554_432) { "Таблицы больше 32 МБ" } }
    }

    fun decode(raw: String): List<Timesheet> {
        val values = Properties().apply { load(StringReader(raw)) }
        require(values.getProperty("version") == "1") { "Неизвестная версия табелей" }
        // Sheets are read by index from 0 until count, so keys under any higher index are ignored.
        val count = values.getProperty("count").toInt()
        require(count in 0..TimesheetRules.MAX_SHEETS)
        val sheets = List(count) { index ->
            val prefix = "sheet.$index."
            fun value(name: String) = values.getProperty(prefix + name) ?: error("Нет поля $name")
            val peopleCount = value("people").toInt()
            require(peopleCount in 1..TimesheetRules.MAX_PEOPLE)
            val hourPrefix = prefix + "hours."
            // The prefix ends with the dot after the index, so the scan for sheet.1.hours. does
            // not pick up keys under sheet.10.hours.
            val hours = values.stringPropertyNames().filter { it.startsWith(hourPrefix) }
                .associate { it.removePrefix(hourPrefix) to values.getProperty(it) }
            Timesheet(
                id = value("id"),
                title = value("title"),
                year = value("year").toInt(),
                month = value("month").toInt(),
                people = List(peopleCount) { row ->
                    TimesheetPerson(value("person.$row.id"), value("person.$row.name"))
                },
                hours = hours
            ).also(TimesheetRules::validate)
        }
        // Duplicate ids across sheets are checked only after every sheet has passed its own
        // validation.
        require(sheets.map { it.id }.distinct().size == sheets.size)
        return sheets
    }
}
