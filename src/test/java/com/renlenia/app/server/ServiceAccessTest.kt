/*
 * Saves a lease with ServiceAccessStore, builds a ServiceAccessState from it and reads whether the
 * gate is open. Each case changes one condition of a granted lease. ClientFeatures is global, so
 * the lease limits it picks up are reset after each test.
 */
package com.renlenia.app.server

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The access gate: open only for an authenticated, allowed, current lease with an owner. */
@RunWith(RobolectricTestRunner::class)
class ServiceAccessTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read once, so every lease window below is measured from the same instant.
     */
    private val now = System.currentTimeMillis()
    private val granted = AccessLease(
        revision = 3, issued = now - 1_000, expires = now + 3_600_000, allowed = true, mode = "trial",
        title = "", message = "", starts = now - 1_000, minimumVersion = 1, authenticated = true,
        disabledFeatures = setOf("bom"), readOnly = true, ownerId = "0d5c8f4e-3b0a-4e7e-9c55-5b1f0a2e6d11",
    )

    /**
     * The lease is saved before the state is built, so the state starts from it.
     */
    private fun gate(lease: AccessLease): ServiceAccessState = runBlocking {
        ServiceAccessStore(context).save(lease)
        ServiceAccessState(ServiceAccessStore(context), context, this)
    }

    @After
    fun reset() {
        ClientFeatures.disabled = emptySet()
        ClientFeatures.readOnly = false
    }

    @Test
    fun onlyAGrantedCurrentLeaseOpensTheGate() {
        // The granted lease opens the gate, and its disabled "bom" also turns off "bom_library".
        assertTrue(gate(granted).allowed)
        // The lease's limits reach the features.
        assertFalse(ClientFeatures.enabled("bom_library"))
        assertTrue(ClientFeatures.readOnly)
        // Each copy breaks one condition: not allowed, not authenticated, expired, not yet
        // started, without an owner, or requiring a newer app version.
        listOf(
            granted.copy(allowed = false),
            granted.copy(authenticated = false),
            granted.copy(expires = now - 1),
            granted.copy(starts = now + 60_000),
            granted.copy(ownerId = null),
            granted.copy(minimumVersion = Int.MAX_VALUE),
        ).forEach { assertFalse(it.toString(), gate(it).allowed) }
    }

    @Test
    fun refreshWithoutSessionSignsOutAndShutsTheGate() {
        SessionVault(context).clear()
        ServiceAccessStore(context).save(granted)
        // Refreshing with no stored session marks the lease as not authenticated and clears the
        // feature limits.
        val state = runBlocking { ServiceAccessState(ServiceAccessStore(context), context, this).also { it.refresh() } }
        assertFalse(state.lease!!.authenticated)
        assertFalse(state.allowed)
        assertEquals(emptySet<String>(), ClientFeatures.disabled)
    }
}
