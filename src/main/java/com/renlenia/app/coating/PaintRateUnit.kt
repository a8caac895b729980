package com.renlenia.app.coating

/**
 * وحدة معدل الصرف: وزن مقابل مساحة (kg/m²، g/m²)، أو حجم مقابل مساحة
 * (L/m²)، أو مساحة مقابل حجم (m²/L).
 */
enum class PaintRateUnit { KG_M2, G_M2, L_M2, M2_L }
