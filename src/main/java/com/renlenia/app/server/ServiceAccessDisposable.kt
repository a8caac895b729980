/*
 * Ends a Compose DisposableEffect by removing a lifecycle observer from its owner. The observer
 * then stops receiving events once the effect leaves composition.
 */
package com.renlenia.app.server

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ServiceAccessDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
