/*
 * Chooses how MetalCalculator.calculate turns the amount into a length.
 */
package com.renlenia.app.metal

enum class MetalMode { LENGTH, KG, TONNES, PIECES }
