/*
 * Key function that returns null for every item, whatever it is.
 */
package com.renlenia.app.field

object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
