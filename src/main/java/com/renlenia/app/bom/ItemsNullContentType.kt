/*
 * Content-type function that returns null for any argument it receives.
 */
package com.renlenia.app.bom

object ItemsNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
