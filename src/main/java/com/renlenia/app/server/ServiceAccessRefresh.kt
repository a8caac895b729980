/*
 * Returns a freshly refreshed lease from the state's store. The context must not be null, because
 * the !! operator throws otherwise.
 */
package com.renlenia.app.server

import android.content.Context

internal fun refreshServiceAccess(state: ServiceAccessState, context: Context?): AccessLease {
    val refreshed = state.store.refresh(context!!)
    return refreshed
}
