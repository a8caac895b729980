/*
 * One page of the materials PDF, held as a list of drawing operations.
 */
package com.renlenia.app.bom

data class BomPdfPage(val operations: List<BomPdfOp>)
