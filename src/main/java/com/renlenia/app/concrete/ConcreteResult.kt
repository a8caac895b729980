/*
 * Computed concrete mass in kilograms, volume in cubic metres, and the density used.
 */
package com.renlenia.app.concrete

data class ConcreteResult(
    val massKg: Double,
    val volumeM3: Double,
    val density: Double,
)
