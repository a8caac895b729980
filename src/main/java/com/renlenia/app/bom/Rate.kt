/*
 * Holds an AmountUnit basis with a numeric value, two text fields and a reverse flag.
 */
package com.renlenia.app.bom

data class Rate(val basis: AmountUnit, val value: Double, val quality: String, val scope: String, val reverse: Boolean)
