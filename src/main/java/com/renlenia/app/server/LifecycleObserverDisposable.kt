/*
 * Serves as the result of a Compose DisposableEffect: disposing it removes the observer from the
 * owner's lifecycle, while registering the observer is left to the caller.
 */
package com.renlenia.app.server

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
