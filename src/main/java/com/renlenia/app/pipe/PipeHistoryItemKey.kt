/*
 * Turns a Number index into key applied to the entry of items there.
 */
package com.renlenia.app.pipe

class PipeHistoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    fun invoke(i: Int): Any? = key(items[i])
}
