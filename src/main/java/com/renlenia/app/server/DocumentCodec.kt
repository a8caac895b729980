/*
 * Converts timesheets to and from JSON documents tagged with id, kind and title, checks the shape
 * of BOM documents, and hashes any document. The hash is taken over a canonical text that sorts
 * object keys at every depth. As a result, equal content gives an equal hash whatever order the
 * keys were put in.
 */
package com.renlenia.app.server

import com.renlenia.app.timesheet.Timesheet
import com.renlenia.app.timesheet.TimesheetPerson
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object DocumentCodec {
    fun base(id: String, title: String, kind: String): JSONObject =
        JSONObject().put("id", id).put("kind", kind).put("title", title)

    fun hash(document: JSONObject): String = SignedRelease.sha256(canonical(document).toByteArray(Charsets.UTF_8))

    fun encode(sheet: Timesheet): JSONObject = base(sheet.id, sheet.title, "timesheet")
        .put("year", sheet.year)
        .put("month", sheet.month)
        .put("people", JSONArray(sheet.people.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("hours", JSONObject(sheet.hours))

    /**
     * Throws if the kind is not timesheet or if a required field is missing. Hours are read back
     * as strings under whatever keys the object holds.
     */
    fun decode(document: JSONObject): Timesheet {
        require(document.getString("kind") == "timesheet")
        val people = document.getJSONArray("people")
        val hours = document.getJSONObject("hours")
        return Timesheet(
            id = document.getString("id"),
            title = document.getString("title"),
            year = document.getInt("year"),
            month = document.getInt("month"),
            people = List(people.length()) { people.getJSONObject(it).let { p -> TimesheetPerson(p.getString("id"), p.getString("name")) } },
            hours = hours.keys().asSequence().associateWith { hours.getString(it) },
        )
    }

    fun validateBom(document: JSONObject) {
        require(document.getString("kind") == "bom")
        val id = document.getString("id")
        // The round trip through UUID rejects ids that parse but are not in lower-case canonical
        // form. For example, an upper-case id fails the comparison.
        require(UUID.fromString(id).toString() == id)
        // These reads only check that each field is present: getString throws when the key is
        // missing.
        document.getString("title")
        document.getString("rowsCsv")
        document.getString("packagesCsv")
        document.getString("catalogTsv")
    }

    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        // JSONObject.NULL is org.json's marker for an explicit null, so it and Kotlin null both
        // print as null.
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }
}
