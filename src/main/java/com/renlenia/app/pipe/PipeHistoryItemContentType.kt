/*
 * Maps an index, given as any Number, to contentType applied to the entry of items there.
 */
package com.renlenia.app.pipe

class PipeHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    fun invoke(i: Int): Any? = contentType(items[i])
}
