/*
 * Converts a concrete amount given in tonnes, kilograms or cubic metres into mass in kilograms and
 * volume in cubic metres, using the density the caller supplies.
 */
package com.renlenia.app.concrete

import com.renlenia.app.calc.Numbers

object ConcreteCalculator {
    const val VERSION = "concrete-1.0"

    fun calculate(mode: ConcreteMode, amount: Double, density: Double): ConcreteResult {
        Numbers.nonNegative(amount, "amount")
        Numbers.positive(density, "density")
        // Example: 2 TONNES at density 2400 gives mass 2000 kg, and volume 2000 / 2400 ≈ 0.833 m³;
        // in VOLUME mode the amount already is the volume.
        val mass = when (mode) {
            ConcreteMode.TONNES -> amount * 1000.0
            ConcreteMode.KG -> amount
            ConcreteMode.VOLUME -> amount * density
        }
        val volume = if (mode == ConcreteMode.VOLUME) amount else mass / density
        return ConcreteResult(
            Numbers.result(mass, amount > 0.0),
            Numbers.result(volume, amount > 0.0),
            density,
        )
    }
}
