/*
 * Bundles one calculation's outcome: the pipe, its per-metre mass, length, total mass and areas.
 */
package com.renlenia.app.catalog

data class CatalogResult(val pipe: CatalogPipe, val kgPerM: Double, val lengthM: Double, val massKg: Double, val outerAreaM2: Double, val innerAreaM2: Double)
