/*
 * Bundles every argument that takePhoto needs into a no-argument callback, so a click handler can
 * start a photo capture. The document may be null, and both MutableStates are handed to takePhoto
 * as they are.
 */
package com.renlenia.app.field

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class TakePhotoAction(
    private val field: FieldWorkspace,
    private val doc: FieldDocument?,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val cameraFile: MutableState<String?>,
    private val cameraCard: MutableState<String?>
) : () -> Unit {
    override fun invoke() = takePhoto(field, doc, camera, context, cameraFile, cameraCard)
}
