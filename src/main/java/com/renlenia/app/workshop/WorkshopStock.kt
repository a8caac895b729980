/*
 * Sheet size, saw kerf and edge margin; the defaults give a 1500 by 3000 sheet.
 */
package com.renlenia.app.workshop

data class WorkshopStock(
    val width: Double = 1500.0,
    val height: Double = 3000.0,
    val kerf: Double = 3.0,
    val margin: Double = 10.0,
)
