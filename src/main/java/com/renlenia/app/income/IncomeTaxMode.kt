/*
 * Enumerates three tax modes, each a plain constant with no fields or behaviour of its own.
 */
package com.renlenia.app.income

enum class IncomeTaxMode {
    LEGACY_GROSS,
    NET,
    RESIDENT_2026,
}
