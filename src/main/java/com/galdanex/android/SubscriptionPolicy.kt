/*
 * Decides, from a cached backend answer, whether a subscription is required for filtering, and
 * notifies listeners when that answer arrives or goes stale. refresh reads the policy on a single
 * background executor, then on the main looper stores the result in memory and SharedPreferences,
 * reschedules the expiry callback, cancels the initial deadline and publishes. Two other
 * main-looper runnables also publish: one when the cached value stops being fresh, and one when
 * the first check takes longer than five seconds. Callers obtain one shared instance through get,
 * built on the application context.
 */
package com.galdanex.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import java.util.concurrent.Executors

class SubscriptionPolicy private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("adfilter_subscription_policy", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val listeners = mutableSetOf<() -> Unit>()
    private val version = "1.0.0"
    // A stored requirement is only reused when it was written for the same policy version.
    private var cached = preferences
        .takeIf { it.getString("version", null) == version }
        ?.let { CachedSubscriptionRequirement(it.getBoolean("required", true), it.getLong("checked_at", 0)) }
    /**
     * Guards refresh so that only one backend read is in flight; it is cleared inside the
     * main-looper callback that handles the result.
     */
    private var checking = false
    /**
     * Becomes true when the first refresh completes or its deadline fires, whichever comes first,
     * so isWaitingForInitialCheck can end without any cached value.
     */
    private var checkedThisSession = false
    private val expiry = Runnable { publish() }
    private val initialDeadline = Runnable {
        checkedThisSession = true
        publish()
    }

    init {
        scheduleExpiry()
    }

    val confirmedRequirement: Boolean?
        get() = cached?.freshValue(System.currentTimeMillis())

    val isWaitingForInitialCheck: Boolean
        get() = !checkedThisSession && confirmedRequirement == null

    fun permitsFiltering(access: SubscriptionAccess): Boolean = permitsFiltering(confirmedRequirement, access)

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    fun refresh() {
        if (checking) return
        checking = true
        // Stop waiting for the first check after a short deadline even if the backend has not answered.
        if (isWaitingForInitialCheck) main.postDelayed(initialDeadline, INITIAL_DEADLINE_MS)
        network.execute {
            // A failed read yields null, which keeps the previous cache but still ends the check
            // and notifies listeners.
            val requirement = runCatching { SubscriptionBackend.readPolicy(version) }.getOrNull()
            main.post {
                requirement?.let {
                    val now = System.currentTimeMillis()
                    cached = CachedSubscriptionRequirement(it, now)
                    preferences.edit {
                        putString("version", version)
                        putBoolean("required", it)
                        putLong("checked_at", now)
                    }
                    scheduleExpiry()
                }
                main.removeCallbacks(initialDeadline)
                checking = false
                checkedThisSession = true
                publish()
            }
        }
    }

    // Notifies listeners once the cached requirement stops being fresh (one day after the check).
    private fun scheduleExpiry() {
        main.removeCallbacks(expiry)
        val current = cached ?: return
        val now = System.currentTimeMillis()
        // The delay is the time left in the day, for example a check made 6 hours ago schedules
        // the callback in 24 − 6 = 18 hours.
        if (current.freshValue(now) != null) main.postDelayed(expiry, 24 * 60 * 60 * 1000L - (now - current.checkedAt))
    }

    /**
     * Iterates over a copy so a listener may add or remove listeners while being notified.
     */
    private fun publish() = listeners.toList().forEach { it.invoke() }

    companion object {
        private const val INITIAL_DEADLINE_MS = 5_000L
        @SuppressLint("StaticFieldLeak") private var instance: SubscriptionPolicy? = null

        /**
         * Creates the instance lazily and reuses it afterwards; only the application context is
         * kept.
         */
        fun get(context: Context): SubscriptionPolicy =
            instance ?: SubscriptionPolicy(context.applicationContext).also { instance = it }
    }
}
