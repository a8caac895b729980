/*
 * Ignores its argument and always returns null for any input.
 */
package com.renlenia.app.pipe

object PipeHistoryItemNoKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
