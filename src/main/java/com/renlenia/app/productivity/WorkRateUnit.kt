/*
 * Tells whether a rate counts output per hour or hours per output.
 */
package com.renlenia.app.productivity

enum class WorkRateUnit { OUTPUT_PER_HOUR, HOURS_PER_OUTPUT }
