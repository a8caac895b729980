package com.renlenia.app.bom

/**
 * Грузовое место для сборки заявки. tareKg может отсутствовать (null).
 */
data class CargoPackage(
    val id: String,
    val count: Int,
    val length: Double,
    val width: Double,
    val height: Double,
    val tareKg: Double?,
)
