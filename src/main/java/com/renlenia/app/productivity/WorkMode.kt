/*
 * Selects which calculation runs and which form fields appear.
 */
package com.renlenia.app.productivity

enum class WorkMode { ACTUAL, PEOPLE, SHIFTS, REQUIRED_RATE }
