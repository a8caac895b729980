package com.renlenia.app.workshop

/**
 * Положение детали в СБОРКЕ: 3 смещения и 3 поворота (вокруг X/Y/Z).
 */
data class AssemblyPosition(
    val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0,
    val rx: Double = 0.0, val ry: Double = 0.0, val rz: Double = 0.0
)
