/*
 * Loads a table book from a content Uri on the IO dispatcher and publishes it through shared
 * Compose states, resetting the sheet, first-row and column selections; ordinary failures go to
 * the error state.
 */
package com.renlenia.app.timesheet

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renlenia.app.tables.TableBook
import com.renlenia.app.tables.TableFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportTimesheetAction(
    private val reading: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val book: MutableState<TableBook?>,
    private val sheetIndex: MutableState<Int>,
    private val first: MutableState<Int>,
    private val column: MutableState<Int>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        reading.value = true
        try {
            book.value = withContext(Dispatchers.IO) { TableFiles.read(context, uri) }
            sheetIndex.value = 0
            // Picks row 1 when the first sheet has more than one row: 5 rows gives 1, while a
            // single row gives 0.
            first.value = if (book.value!!.sheets[0].rows.size > 1) 1 else 0
            column.value = 0
            error.value = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message.orEmpty()
        } finally {
            reading.value = false
        }
    }
}
