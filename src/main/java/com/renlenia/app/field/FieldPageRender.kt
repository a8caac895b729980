/*
 * Renders the asset page chosen by the current page state into a Bitmap through FieldMedia.
 */
package com.renlenia.app.field

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

fun renderFieldPage(field: FieldWorkspace, asset: FieldAsset, page: MutableState<Int>): Bitmap =
    FieldMedia.render(field.store, asset, page.value)
