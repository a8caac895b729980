/*
 * Lists paint surface choices, each with a fixed text label.
 */
package com.renlenia.app.bom

enum class PaintMode(val text: String) { NONE("Не красить"), OUTER("Снаружи / одна сторона"), INNER("Внутри"), BOTH("Обе поверхности") }
