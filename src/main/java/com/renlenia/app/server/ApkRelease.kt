/*
 * Immutable record describing one APK release; data-class equality compares all six fields.
 */
package com.renlenia.app.server

data class ApkRelease(val code: Int, val version: String, val path: String, val sha256: String, val size: Int, val notes: String)
