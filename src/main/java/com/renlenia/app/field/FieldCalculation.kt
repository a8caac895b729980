/*
 * Holds a saved calculation with its tool, version, named inputs and report, and rejects an
 * invalid id or any field beyond its length or count limits.
 */
package com.renlenia.app.field

data class FieldCalculation(val id: String, val title: String, val tool: String,
                            val version: String, val inputs: Map<String, String>, val report: String) {
    init {
        require(FieldRules.validId(id) && title.length in 1..180 &&
                tool.length <= 80 && version.length <= 80 &&
                inputs.size <= 40 &&
                inputs.entries.all { it.key.length <= 80 && it.value.length <= 10000 } &&
                report.length <= 50000)
    }
}
