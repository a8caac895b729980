package com.renlenia.app.bom

/** Итоги BOM: масса, покраска, объём материала, отгрузка и предупреждения. */
data class BomTotal(
    val mass: MetricTotal,
    val paint: MetricTotal,
    val materialVolume: MetricTotal,
    val shippingM3: Double?,
    val grossKg: Band?,
    val packageCount: Int,
    val warnings: List<String>
)
