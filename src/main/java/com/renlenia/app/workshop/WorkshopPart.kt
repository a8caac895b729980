/*
 * Holds one workshop part as an immutable value; copies made with copy keep the same id unless one
 * is passed.
 */
package com.renlenia.app.workshop

import java.util.UUID

/**
 * A part built without an id gets a fresh random UUID string, so two otherwise default parts still
 * differ.
 */
data class WorkshopPart(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Деталь",
    val shape: PartShape = PartShape.PLATE,
    val a: Double = 0.0,
    val b: Double = 0.0,
    val c: Double = 0.0,
    val t: Double = 6.0,
    val length: Double = 0.0,
    val qty: Int = 1,
    val rotate: Boolean = true,
    val points: List<WPoint> = emptyList(),
    val positions: List<AssemblyPosition> = emptyList(),
)
