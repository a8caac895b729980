/*
 * Immutable pair of double coordinates with value equality from the data class.
 */
package com.renlenia.app.workshop

data class WPoint(val x: Double, val y: Double)
