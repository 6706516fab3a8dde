/*
 * Runs one end-to-end pass over the device record that SdkTestSupport keeps for the server. It
 * checks the external identifier, journey state and entitlements left by the start. It then sets
 * entitlements, follows the change and journey listeners and the device's entitlement list, clears
 * them, and sends an identifier the server refuses. Every server-side effect is polled with
 * waitFor because the SDK talks to the server off the test thread, and the listener lists keep
 * each callback so the latest can be read.
 */
package com.mirivan.entitlement

import app.metrics.store.StateCache
import app.model.ExternalIdentifierSaver
import com.mirivan.Nami
import com.mirivan.NamiExternalIdentifierType
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.customer.CustomerJourneyState
import com.mirivan.customer.NamiCustomerManager
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class EntitlementTest : ExampleAppTestBase() {
    @Test
    fun entitlementsJourneyAndExternalIdsFollowTheDevice() {
        // Set before launchApp so that the start sequence sends it with the device.
        Nami.setExternalIdentifier("0b5f3b4c-51a1-4c4e-9d52-1a1d7c1a9c10", NamiExternalIdentifierType.UUID)
        SdkTestSupport.launchApp()
        val device = SdkTestSupport.device()
        // The external identifier was put on the device at start.
        waitFor { device.externalIds.isNotEmpty() }
        assertEquals("0b5f3b4c-51a1-4c4e-9d52-1a1d7c1a9c10", device.externalIds.single()["value"])
        assertEquals(CustomerJourneyState(false, false, false, false), NamiCustomerManager.currentCustomerJourneyState())

        // Both configured entitlements are known after start, but neither is active.
        assertEquals(listOf("premium", "premium_plus"), NamiEntitlementManager.entitlements.map { it.referenceId })
        assertTrue(NamiEntitlementManager.activeEntitlements().isEmpty())

        val changes = mutableListOf<List<NamiEntitlement>>()
        NamiEntitlementManager.registerEntitlementChangeListener { changes.add(it) }
        // The start's change, which came with no listener set, is replayed to this one.
        assertEquals(listOf(emptyList<NamiEntitlement>()), changes)
        val journeys = mutableListOf<CustomerJourneyState>()
        NamiCustomerManager.registerCustomerJourneyChangedListener { journeys.add(it) }
        // The server now reports a trial, which the journey listener should receive with the next
        // device response.
        device.journeyState = device.journeyState + ("in_trial_period" to true)

        // Set entitlements: the configured one is active and goes to the device; an unknown one is
        // refused with a warning.
        NamiEntitlementManager.setEntitlements(listOf(
            NamiEntitlementSetter("premium_plus", NamiPlatformType.WEB, null, Date(System.currentTimeMillis() + 3_600_000)),
            NamiEntitlementSetter("gold")
        ))
        assertTrue(NamiEntitlementManager.isEntitlementActive("premium_plus"))
        assertFalse(NamiEntitlementManager.isEntitlementActive("premium"))
        // gold is not in the config, so it is refused with this log line instead of being set.
        assertTrue(ShadowLog.getLogsForTag("NAMI").any { it.msg.contains("reference ID gold not found") })
        waitFor { device.entitlements.isNotEmpty() && changes.size > 1 && journeys.isNotEmpty() }
        // Only the configured entitlement was sent to the device.
        assertEquals("premium_plus", device.entitlements.single()["entitlement_ref_id"])
        assertEquals(listOf("premium_plus"), changes.last().map { it.referenceId })
        // The device's answer keeps the entitlement active through its placeholder purchase.
        waitFor { NamiEntitlementManager.isEntitlementActive("premium_plus") }
        assertTrue(journeys.last().inTrialPeriod)
        assertEquals(journeys.last(), NamiCustomerManager.currentCustomerJourneyState())

        // Clearing removes them on the device.
        NamiEntitlementManager.clearAllEntitlements()
        waitFor { device.entitlements.isEmpty() }

        // An identifier the server refuses is cleared.
        Nami.setExternalIdentifier("not-a-uuid", NamiExternalIdentifierType.UUID)
        val store = Nami.refs.settingsStore
        // Called directly so that the refused identifier is posted and handled before the checks
        // below run.
        runBlocking { ExternalIdentifierSaver.saveExternalIdentifier(Nami.refs.appPlatformId, store, Nami.refs.namiService, device.id) }
        assertNull(StateCache.identifierPair)
        assertNull(store.externalIdentifier)
        // The device still holds the earlier identifier.
        assertEquals("0b5f3b4c-51a1-4c4e-9d52-1a1d7c1a9c10", device.externalIds.single()["value"])
    }
}
