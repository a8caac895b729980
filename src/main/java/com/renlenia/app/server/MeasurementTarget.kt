/*
 * An id and label pair with value equality.
 */
package com.renlenia.app.server

data class MeasurementTarget(val id: String, val label: String)
