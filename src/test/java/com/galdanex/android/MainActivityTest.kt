/*
 * Opens MainActivity with SubscriptionsBackend running and checks what the screen shows and which
 * service actions its controls send. open waits until the initial policy check has finished, so
 * the texts are settled before any assertion. Started service intents are only recorded here, and
 * nextAction reads them in the order they were sent.
 */
package com.galdanex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.SubscriptionsBackend

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetApp()
        SubscriptionsBackend.start()
    }

    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        waitFor { !SubscriptionPolicy.get(it).isWaitingForInitialCheck }
    }

    private fun nextAction() = shadowOf(app).nextStartedService.action

    @Test
    fun showsStateAndPolicyAndStartsProtection() {
        val screen = open()
        val texts = textsOf(screen.window.decorView)
        assertTrue(app.getString(R.string.state_off) in texts)
        // The policy requires a subscription that the test never grants, and no subscribe button
        // is shown in this setup.
        assertTrue(app.getString(R.string.protection_unavailable) in texts)
        assertFalse(app.getString(R.string.billing_subscribe) in texts)

        // With consent already granted, enabling sends ACTION_START straight away.
        ShadowVpnService.setPrepareResult(null)
        clickText(screen, R.string.action_enable)
        assertEquals(DnsVpnService.ACTION_START, nextAction())
    }

    @Test
    fun vpnPermissionComesFirst() {
        val screen = open()
        // The default prepare result is a consent intent, so the flag is set and nothing starts
        // until the result arrives.
        clickText(screen, R.string.action_enable)
        assertTrue((app as ScreenStillApplication).waitingForVpnPermission)
        val consent = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertFalse(app.waitingForVpnPermission)
        assertEquals(DnsVpnService.ACTION_START, nextAction())
    }

    @Test
    fun serviceStateIsShown() {
        val screen = open()
        // Paid, set by the test alone: the service passes the gate, then publishes that it lacks
        // VPN permission.
        setAccess(app, SubscriptionAccess.ACTIVE)
        // A service built here publishes to the static state the screen listens to, so the error
        // appears without any tap.
        Robolectric.buildService(DnsVpnService::class.java).create()
            .withIntent(Intent(app, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START))
            .startCommand(0, 1)
        assertTrue(app.getString(R.string.state_error) + "\n" + app.getString(R.string.vpn_error_prepare)
            in textsOf(screen.window.decorView))
    }

    @Test
    fun diagnosticsAndSettingsReachTheService() {
        val screen = open()
        clickText(screen, R.string.diagnostics_check)
        assertEquals(DnsVpnService.ACTION_CHECK_DNS, nextAction())
        clickText(screen, R.string.action_retry_direct)
        assertEquals(DnsVpnService.ACTION_RETRY_DIRECT, nextAction())

        val settings = app.getSharedPreferences(DnsVpnService.FILTER_SETTINGS, Context.MODE_PRIVATE)
        // Clicking a switch toggles it: the preference is written, and the direct-DNS switch also
        // sends a retry.
        clickText(screen, R.string.filter_direct_dns)
        assertTrue(settings.getBoolean(DnsVpnService.FILTER_DIRECT_DNS, false))
        assertEquals(DnsVpnService.ACTION_RETRY_DIRECT, nextAction())
        clickText(screen, R.string.block_douyin_live)
        assertTrue(settings.getBoolean(DnsVpnService.BLOCK_DOUYIN_LIVE, false))
    }
}
