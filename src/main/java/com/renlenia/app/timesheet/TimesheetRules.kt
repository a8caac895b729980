/*
 * Holds the limits and checks shared by creating, importing and storing timesheets. days gives
 * month lengths. cell normalizes input and hands numbers to hours. names reads surnames from a
 * TableSheet column. create builds a sheet with random UUID ids. validate reuses days and cell, so
 * an accepted sheet has hour keys that name only its own people and existing days of its month.
 */
package com.renlenia.app.timesheet

import com.renlenia.app.tables.TableSheet
import java.math.BigDecimal
import java.util.Calendar
import java.util.UUID

object TimesheetRules {
    const val MAX_PEOPLE = 300
    const val MAX_SHEETS = 30
    val months = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    )

    fun days(year: Int, month: Int): Int {
        require(year in 1900..2100 && month in 1..12) { "Год: 1900–2100; месяц: 1–12" }
        return when (month) {
            // Gregorian rule: 2000 and 2024 give 29 days, 1900 and 2100 give 28.
            2 -> if (year % 400 == 0 || year % 4 == 0 && year % 100 != 0) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
    }

    /**
     * A comma or a dot may separate decimals, so "10,5" becomes 10.5. Blank input returns null,
     * not zero.
     */
    fun hours(raw: String): BigDecimal? {
        val value = raw.trim().replace(',', '.')
        if (value.isBlank()) return null
        // At most two decimals and eight characters are allowed. A sign or an exponent fails the
        // pattern.
        require(value.length <= 8 && value.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?"))) {
            "Часы: введите число, например 8 или 10,5"
        }
        // stripTrailingZeros turns "8.00" into 8, so toPlainString in cell yields "8".
        return BigDecimal(value).also {
            require(it >= BigDecimal.ZERO && it <= BigDecimal(24)) { "Часы: от 0 до 24 за сутки" }
        }.stripTrailingZeros()
    }

    fun cell(raw: String): String {
        val mark = raw.trim().uppercase()
        // Marks are matched after uppercasing, so "от" is stored as "ОТ". Any other text must
        // parse as hours.
        if (mark in setOf("В", "ОТ", "Б")) return mark
        // Blank input yields an empty string, which validate rejects as a stored cell value.
        return hours(raw)?.toPlainString().orEmpty()
    }

    fun names(sheet: TableSheet, start: Int, column: Int): List<String> {
        require(start in sheet.rows.indices && column >= 0) {
            "Выберите первую строку и столбец фамилий"
        }
        // Rows from start onward with a blank name cell are skipped rather than ending the list,
        // and only the kept rows are checked for formulas.
        return sheet.rows.drop(start).filter { it.cell(column).isNotBlank() }.map { row ->
            require(!sheet.formula(row.number, column)) {
                "Фамилия в строке ${row.number}: замените формулу текстом"
            }
            row.cell(column).trim().also {
                require(it.length in 1..180) {
                    "Фамилия в строке ${row.number}: не более 180 символов"
                }
            }
        }.also {
            require(it.isNotEmpty()) { "Нет фамилий" }
            require(it.size <= MAX_PEOPLE) { "Не более 300 сотрудников в табеле" }
        }
    }

    fun create(title: String, year: Int, month: Int, names: List<String>): Timesheet {
        // Called only for its year and month range check.
        days(year, month)
        require(title.trim().length in 1..180) {
            "Название табеля: от 1 до 180 символов"
        }
        require(names.isNotEmpty() && names.size <= MAX_PEOPLE) {
            "Добавьте от 1 до 300 сотрудников"
        }
        return Timesheet(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            year = year,
            month = month,
            people = names.map { raw ->
                val name = raw.trim()
                require(name.length in 1..180) {
                    "Фамилия: от 1 до 180 символов"
                }
                TimesheetPerson(UUID.randomUUID().toString(), name)
            }
        )
    }

    fun validate(sheet: Timesheet) {
        val monthDays = days(sheet.year, sheet.month)
        require(sheet.id.isNotBlank() && sheet.title.length in 1..180)
        require(sheet.people.size in 1..MAX_PEOPLE)
        // Person ids must be unique, because hour keys refer to people by id.
        require(sheet.people.map { it.id }.distinct().size == sheet.people.size)
        val people = sheet.people.map { it.id }.toSet()
        sheet.people.forEach {
            // A slash inside an id would break the personId/day split below.
            require(it.id.isNotBlank() && '/' !in it.id && it.name.isNotBlank() && it.name.length <= 180)
        }
        // Hour keys have the form "personId/day".
        sheet.hours.forEach { (key, value) ->
            val parts = key.split('/')
            // With a 30-day month, "p1/31" fails because 31 is outside 1..30. A non-numeric day
            // gives null, which also fails the range test.
            require(
                parts.size == 2 && parts[0] in people &&
                    parts[1].toIntOrNull() in 1..monthDays && cell(value).isNotBlank()
            )
        }
    }

    fun weekend(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply {
            // clear drops the fields taken from the current time, so only the given date decides
            // the weekday. The month is shifted to Calendar's zero-based form.
            clear()
            set(year, month - 1, day)
        }.get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY)
}
