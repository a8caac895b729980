/*
 * Suspending wrapper that reads a table book from a URI through TableFiles.read.
 */
package com.renlenia.app.bom

import android.content.Context
import android.net.Uri

import com.renlenia.app.tables.TableBook
import com.renlenia.app.tables.TableFiles

internal suspend fun readTableFile(context: Context, uri: Uri): TableBook = TableFiles.read(context, uri)
