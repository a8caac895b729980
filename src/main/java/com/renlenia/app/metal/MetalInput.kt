/*
 * Carries one request from MetalForm.input to MetalCalculator.calculate, including which surfaces
 * to count.
 */
package com.renlenia.app.metal

data class MetalInput(
    val shape: MetalShape,
    val mode: MetalMode,
    val amount: Double,
    val density: Double,
    val pieceLength: Double,
    val outer: Boolean,
    val inner: Boolean,
    val ends: Int,
    val plateSides: Int,
    val plateEdges: Boolean,
)
