/*
 * Exports one page of a document snapshot's asset as a PNG through FieldExport, returning the file
 * or null.
 */
package com.renlenia.app.field

import android.content.Context
import java.io.File

fun sharePictureFile(
    context: Context,
    field: FieldWorkspace,
    snapshot: FieldDocument,
    snapshotAsset: FieldAsset,
    snapshotPage: Int,
): File? = FieldExport.png(context, field.store, snapshot, snapshotAsset, snapshotPage)
