/*
 * Sends two kinds of backend calls, installation heartbeats and reports of verified purchases, on
 * a single background executor and updates the bookkeeping back on the main looper. Heartbeats are
 * skipped while one is in flight or within two minutes of the last attempt, and carry a random
 * installation id persisted in SharedPreferences. Purchase tokens are deduplicated: a token that
 * is being sent or recently finished is ignored until its hold-off expires, one hour after
 * acceptance or five minutes after a rejection or failure.
 */
package com.galdanex.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.edit
import java.util.UUID
import java.util.concurrent.Executors

class SubscriptionReporting private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("adfilter_subscription_reporting", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val packageName = context.packageName
    private val environment = ""
    /**
     * Tokens whose report is currently in flight.
     */
    private val pendingTokens = mutableSetOf<String>()
    // Purchase token -> elapsed realtime until which it is not reported again.
    private val finishedTokens = mutableMapOf<String, Long>()
    private var heartbeatPending = false
    /**
     * Set when a heartbeat starts rather than when it succeeds, so failed attempts are throttled
     * too.
     */
    private var lastHeartbeat: Long? = null

    fun heartbeat() {
        if (environment.isEmpty()) return
        if (heartbeatPending) return

        val now = SystemClock.elapsedRealtime()
        // For example, a heartbeat at elapsed time 100 000 ms blocks further ones until 220 000
        // ms.
        if (lastHeartbeat?.let { now - it < HEARTBEAT_THROTTLE_MS } == true) return

        // Generated once and then reused for every heartbeat from this installation.
        var installationId = preferences.getString("installation_id", null)
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            preferences.edit { putString("installation_id", installationId) }
        }

        heartbeatPending = true
        lastHeartbeat = now
        network.execute {
            // The outcome is ignored; only the pending flag is reset afterwards.
            runCatching { SubscriptionBackend.heartbeat(installationId, environment) }
            main.post { heartbeatPending = false }
        }
    }

    fun reportVerifiedPurchase(productId: String, purchaseToken: String) {
        if (purchaseToken.isBlank()) return
        val now = SystemClock.elapsedRealtime()
        // Drops expired hold-offs on every call so the map only holds active ones.
        finishedTokens.entries.removeAll { it.value <= now }
        // add returns false when the token is already in flight, which also rejects duplicates.
        if (purchaseToken in finishedTokens || !pendingTokens.add(purchaseToken)) return

        network.execute {
            val accepted = runCatching {
                SubscriptionBackend.reportPurchase(packageName, productId, purchaseToken)
            }.getOrDefault(false)

            main.post {
                pendingTokens -= purchaseToken
                // The hold-off starts when the call finishes, for example 5 minutes after a
                // failure or 60 minutes after acceptance.
                finishedTokens[purchaseToken] = SystemClock.elapsedRealtime() +
                    if (accepted) REPORT_THROTTLE_MS else RETRY_DELAY_MS
            }
        }
    }

    companion object {
        const val HEARTBEAT_INTERVAL_MS = 3 * 60 * 1000L
        private const val HEARTBEAT_THROTTLE_MS = 2 * 60 * 1000L
        private const val REPORT_THROTTLE_MS = 60 * 60 * 1000L
        private const val RETRY_DELAY_MS = 5 * 60 * 1000L
        @SuppressLint("StaticFieldLeak") private var instance: SubscriptionReporting? = null

        fun get(context: Context): SubscriptionReporting =
            instance ?: SubscriptionReporting(context.applicationContext).also { instance = it }
    }
}
