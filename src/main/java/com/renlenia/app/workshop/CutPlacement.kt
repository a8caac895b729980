/*
 * Holds where one instance of a part goes: sheet number, x/y position and an integer rotation.
 */
package com.renlenia.app.workshop

data class CutPlacement(
    val partId: String, val instance: Int, val sheet: Int,
    val x: Double, val y: Double, val rotation: Int
)
