/*
 * Saves a captured camera file as a photo asset on the IO dispatcher, named with the current time
 * through readableDate.
 */
package com.renlenia.app.field

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cameraAsset(field: FieldWorkspace, file: File): FieldAsset? = withContext(Dispatchers.IO) {
    FieldMedia.fromFile(field.store, file, FieldAssetKind.PHOTO, "Фото " + readableDate(System.currentTimeMillis()))
}
