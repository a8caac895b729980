/*
 * Bundles a stock sheet, its parts and an optional cut plan under a random UUID id.
 */
package com.renlenia.app.workshop

import java.util.UUID

data class WorkshopProject(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Новый проект",
    val stock: WorkshopStock = WorkshopStock(),
    val parts: List<WorkshopPart> = emptyList(),
    val layout: CutPlan? = null,
)
