/*
 * Enumerates three paint presets, each carrying a fixed title string.
 */
package com.renlenia.app.bom

enum class PaintPreset(val title: String) { OUTER("Снаружи / одна сторона"), AVAILABLE("Все доступные поверхности"), NONE("Снять окраску") }
