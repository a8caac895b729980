/*
 * Common sealed type for the text and rectangle drawing operations.
 */
package com.renlenia.app.bom

sealed interface BomPdfOp
