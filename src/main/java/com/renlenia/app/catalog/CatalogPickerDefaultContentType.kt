/*
 * Content-type function that returns null for every argument it receives.
 */
package com.renlenia.app.catalog

private object CatalogPickerDefaultContentType : (Any?) -> Nothing? { override fun invoke(v: Any?): Nothing? = null }
