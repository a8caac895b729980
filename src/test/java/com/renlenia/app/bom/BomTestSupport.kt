package com.renlenia.app.bom

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A workspace loaded from the bundled catalog and this test's prefs, as BomWorkspace.get builds it. */
internal fun loadedWorkspace(): BomWorkspace =
    BomWorkspace(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.Main.immediate))
        .also { runBlocking { it.load() }; check(it.ready) { it.error } }
