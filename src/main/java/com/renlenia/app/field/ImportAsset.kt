/*
 * Imports the content at a URI on the IO dispatcher as an asset of the given kind, named by
 * assetName for that URI.
 */
package com.renlenia.app.field

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAsset(context: Context, field: FieldWorkspace, uri: Uri, kind: FieldAssetKind): FieldAsset? = withContext(Dispatchers.IO) {
    FieldMedia.`import`(context, field.store, uri, kind, assetName(context, uri))
}
