/*
 * Reads named form fields as strings and parses them through Numbers. An absent key reads as empty
 * and so fails as REQUIRED.
 */
package com.renlenia.app.calc

class Values(private val data: Map<String, String>) {
    fun text(key: String): String = data[key].orEmpty()

    fun number(key: String): Double = Numbers.parse(text(key), key)

    fun integer(key: String, allowZero: Boolean = false): Int =
        Numbers.integer(text(key), key, allowZero)

    fun flag(key: String): Boolean = when (text(key)) {
        "true" -> true
        "false" -> false
        else -> throw CalcError(key, Issue.NUMBER)
    }
}
