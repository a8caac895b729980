/*
 * Holds unsaved input for one mark and throws IllegalArgumentException on construction if any
 * field is out of range.
 */
package com.renlenia.app.field

data class FieldDraft(
    val assetId:String, val page:Int, val mode:String, val points:List<FieldPoint> = emptyList(),
    val label:String = "", val value:String = "", val unit:String = "м", val editingId:String? = null,
) {
    init {
        // Mode accepts the four mark kinds plus SCALE; editingId may be null, otherwise it must
        // pass validId.
        require(
            FieldRules.validId(assetId) && page>=0 && mode in listOf("NOTE","DIMENSION","LENGTH","AREA","SCALE") &&
                points.size <= 200 && label.length <= 180 &&
                value.length <= 80 && unit in listOf("мм","см","м") &&
                (editingId == null || FieldRules.validId(editingId)),
        )
    }
}
