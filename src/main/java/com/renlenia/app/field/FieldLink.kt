/*
 * Ties a row index to a mark's positive, finite length or area value.
 */
package com.renlenia.app.field

data class FieldLink(val row:Int, val markId:String, val value:Double, val unit:String) {
    init {
        require(
            row>=0 && FieldRules.validId(markId) && value.isFinite() && value>0 &&
                unit in listOf("м","м2"),
        )
    }
}
