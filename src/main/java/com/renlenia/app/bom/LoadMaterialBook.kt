/*
 * Reads a table file on the IO dispatcher, then points the import at its first sheet and header
 * row and clears staged rows; reading and error states report progress and failure.
 */
package com.renlenia.app.bom

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renlenia.app.tables.TableBook
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMaterialBook(
    reading: MutableState<Boolean>, error: MutableState<String>, context: Context,
    uri: Uri, book: MutableState<TableBook?>, sheetIndex: MutableState<Int>,
    header: MutableState<Int>, columns: MutableState<MaterialColumns>,
    staged: MutableState<List<MaterialStagedRow>?>,
) {
    reading.value = true
    error.value = ""
    try {
        val table = withContext(Dispatchers.IO) { readTableFile(context, uri) }
        book.value = table
        sheetIndex.value = 0
        header.value = 0
        // Columns come from the first row of sheet zero; an empty book throws here and ends up in
        // error.
        columns.value = MaterialImport.columns(table.sheets[0].rows[0])
        staged.value = null
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ""
    } finally {
        reading.value = false
    }
}
