/*
 * A camera capture contract that attaches the output Uri as ClipData and adds read and write grant
 * flags. Those flags let the camera app write the photo to a Uri it does not own.
 */
package com.renlenia.app.field

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

class FieldTakePicture : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent {
        val intent = super.createIntent(context, input)
        intent.clipData = ClipData.newRawUri("Фото Меролад", input)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}
