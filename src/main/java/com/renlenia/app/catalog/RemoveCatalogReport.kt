/*
 * Removes the saved pipe_catalog history entry with the given, possibly null, id.
 */
package com.renlenia.app.catalog

import com.renlenia.app.toolkit.ToolHistory

internal class RemoveCatalogReport(
    private val store: ToolHistory,
    private val id: Long?,
) {
    suspend operator fun invoke() {
        store.remove("pipe_catalog", id)
    }
}
