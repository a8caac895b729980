/*
 * Forwards an id, possibly null, straight to the store's remove call.
 */
package com.renlenia.app.pipe

internal fun pipeAppRemove(store: PipeHistoryStore, id: Long?) {
    store.remove(id)
}
