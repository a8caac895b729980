/*
 * Holds WeldCalculator's output for WeldTool; when required is null, WeldTool shows a text in its
 * place and picks the deadline reason.
 */
package com.renlenia.app.welding

import java.math.BigDecimal

data class WeldResult(
    val normHours: BigDecimal,
    val planningHours: BigDecimal,
    val hoursPerJoint: BigDecimal,
    val active: Int,
    val required: Int?,
    val feasible: Boolean,
    val elapsedHours: BigDecimal,
    val workingDays: Int,
    val normElapsedHours: BigDecimal,
    val firstShiftJoints: Int,
    val jointLoads: Int,
    val capacityAtDeadline: Int?
)
