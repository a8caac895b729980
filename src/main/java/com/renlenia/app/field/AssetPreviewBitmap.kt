/*
 * Renders an asset's preview bitmap through FieldMedia.render on the IO dispatcher, returning
 * null-capable results.
 */
package com.renlenia.app.field

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun assetPreviewBitmap(store: FieldStore, asset: FieldAsset): Bitmap? = withContext(Dispatchers.IO) { FieldMedia.render(store, asset, 0, 600) }
