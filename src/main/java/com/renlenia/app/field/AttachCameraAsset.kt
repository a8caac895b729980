/*
 * Attaches a captured camera file to a card that can still be edited, building the asset on the IO
 * dispatcher.
 */
package com.renlenia.app.field

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachCameraAsset(field: FieldWorkspace, id: String, file: File, selectedAsset: MutableState<String?>) = try {
    check(field.canEdit(id)) { "Карточка уже удалена или удаляется" }
    attachAsset(field, selectedAsset, id, withContext(Dispatchers.IO) { cameraAsset(field, file) })
} finally {
    // Runs on success, on failure and when the edit check throws, so deletion is attempted on
    // every outcome.
    file.delete()
}
