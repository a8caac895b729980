package com.renlenia.app.coating

/**
 * Unit of the spread rate: weight per area (kg/m², g/m²), volume per area (L/m²), or area per
 * volume (m²/L).
 */
enum class PaintRateUnit { KG_M2, G_M2, L_M2, M2_L }
