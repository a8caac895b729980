package com.renlenia.app.welding

import java.math.BigDecimal

/**
 * Raw, unvalidated inputs for WeldCalculator.calculate, which checks every range itself.
 */
data class WeldInput(
    val norm: WeldNorm,
    val joints: Int,
    val hoursPerDay: BigDecimal,
    val reservePercent: BigDecimal,
    val mode: WeldMode,
    val welders: Int,
    val stations: Int,
    val fronts: Int,
    val deadline: Int,
    /** Piece count derived from the line length, if the joints were derived from it. */
    val pieces: Int? = null,
)
