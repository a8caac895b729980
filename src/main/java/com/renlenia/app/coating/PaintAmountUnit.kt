/*
 * Unit of the calculated paint amounts: kilograms or litres.
 */
package com.renlenia.app.coating

enum class PaintAmountUnit { KG, L }
