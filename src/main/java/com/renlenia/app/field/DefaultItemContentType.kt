/*
 * Content-type function that returns null for every item.
 */
package com.renlenia.app.field

object DefaultItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
