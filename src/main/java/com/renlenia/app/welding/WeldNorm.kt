/*
 * One norm row; calculate uses its hours as labour hours per joint.
 */
package com.renlenia.app.welding

import java.math.BigDecimal

data class WeldNorm(
    val group: Int,
    val wall: Int,
    val verticalPipe: Boolean,
    val code: String,
    val hours: BigDecimal,
    val page: Int,
)
