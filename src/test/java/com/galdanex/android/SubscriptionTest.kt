/*
 * Checks the subscription code against the local HTTPS backend stub, which always requires a
 * subscription. A policy refresh tells each listener once, stores the answer in shared preferences
 * and then lets filtering run only with ACTIVE access. The pure helpers for matching a policy
 * answer, keeping it fresh and gating filtering are checked case by case. The last test shows that
 * purchasing and reporting do nothing, while the backend would still take a heartbeat.
 */
package com.galdanex.android

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SubscriptionsBackend

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Without the reset, singletons would carry state over from the previous test. The backend
        // server is lazy, so it starts only on the first call.
        resetApp()
        SubscriptionsBackend.start()
    }

    @Test
    fun policyCheckCachesTheRequirementAndGatesFiltering() {
        val policy = SubscriptionPolicy.get(context)
        var told = 0
        policy.addListener { told++ }
        assertTrue(policy.isWaitingForInitialCheck)
        policy.refresh()
        // refresh works in the background. waitFor runs the main looper, so work posted there,
        // such as the listener call, happens before the checks.
        waitFor { !policy.isWaitingForInitialCheck }
        assertEquals(1, told)
        assertEquals(true, policy.confirmedRequirement)
        val stored = context.getSharedPreferences("adfilter_subscription_policy", Context.MODE_PRIVATE)
        assertEquals("1.0.0", stored.getString("version", null))
        assertTrue(stored.getBoolean("required", false))
        assertFalse(policy.permitsFiltering(SubscriptionAccess.UNKNOWN))
        assertTrue(policy.permitsFiltering(SubscriptionAccess.ACTIVE))
    }

    @Test
    fun policyAnswersMustMatchAndStayFreshForADay() {
        // The arguments are schema, project, platform, answered version, value and the app's
        // version. Each null case spoils one of them, and the last passes the value as a string. A
        // full match returns its value even when that value is false.
        assertEquals(false, matchingSubscriptionRequirement(1, "adfilter", "android", "1.0.0", false, "1.0.0"))
        assertNull(matchingSubscriptionRequirement(2, "adfilter", "android", "1.0.0", true, "1.0.0"))
        assertNull(matchingSubscriptionRequirement(1, "other", "android", "1.0.0", true, "1.0.0"))
        assertNull(matchingSubscriptionRequirement(1, "adfilter", "ios", "1.0.0", true, "1.0.0"))
        assertNull(matchingSubscriptionRequirement(1, "adfilter", "android", "0.9.0", true, "1.0.0"))
        assertNull(matchingSubscriptionRequirement(1, "adfilter", "android", "1.0.0", "true", "1.0.0"))

        // Stored at 1_000 ms, the value is fresh from 1_000 through 1_000 + LIFETIME_MS - 1. It is
        // null at that end bound, and also for a time before it was stored, such as 999.
        val cached = CachedSubscriptionRequirement(true, 1_000)
        assertEquals(true, cached.freshValue(1_000 + CachedSubscriptionRequirement.LIFETIME_MS - 1))
        assertNull(cached.freshValue(1_000 + CachedSubscriptionRequirement.LIFETIME_MS))
        assertNull(cached.freshValue(999))
        // A confirmed false requirement lets filtering run whatever the access. A null requirement
        // blocks filtering while access is PENDING.
        assertTrue(permitsFiltering(false, SubscriptionAccess.UNKNOWN))
        assertFalse(permitsFiltering(null, SubscriptionAccess.PENDING))
    }

    @Test
    fun purchasesAndReportingAreOffInThisBuild() {
        val subscription = PlaySubscription.get(context)
        subscription.refresh(includeOffer = true, restore = true)
        assertEquals(SubscriptionAccess.UNKNOWN, subscription.access)
        assertNull(subscription.messageRes)
        assertFalse(subscription.loadingOffer)

        SubscriptionReporting.get(context).heartbeat()
        val reporting = context.getSharedPreferences("adfilter_subscription_reporting", Context.MODE_PRIVATE)
        assertFalse(reporting.contains("installation_id"))
        // What the reporting would send: the backend takes a heartbeat and refuses an unverified purchase.
        assertTrue(SubscriptionBackend.heartbeat("installation", "production"))
        assertFalse(SubscriptionBackend.reportPurchase(context.packageName, "product", "token"))
    }
}
