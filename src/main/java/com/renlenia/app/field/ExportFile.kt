/*
 * Builds the export file for a document snapshot: the kind "pdf" yields a PDF that also uses the
 * BOM catalog, and any other kind yields a zip.
 */
package com.renlenia.app.field

import android.content.Context
import com.renlenia.app.bom.BomWorkspace
import java.io.File

internal fun exportFile(kind: String, context: Context, field: FieldWorkspace, snapshot: FieldDocument, bom: BomWorkspace): File = when (kind) {
    "pdf" -> FieldExport.pdf(context, field.store, snapshot, bom.catalog)
    else -> FieldExport.zip(context, field.store, snapshot)
}
