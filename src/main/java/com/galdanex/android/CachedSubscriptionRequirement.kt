/*
 * freshValue returns the cached flag only within 24 hours of a positive checkedAt that is not
 * after now; otherwise it returns null.
 */
package com.galdanex.android

data class CachedSubscriptionRequirement(val required: Boolean, val checkedAt: Long) {
    fun freshValue(now: Long): Boolean? =
        required.takeIf { checkedAt > 0 && now >= checkedAt && now - checkedAt < LIFETIME_MS }

    companion object {
        const val LIFETIME_MS = 24 * 60 * 60 * 1_000L
    }
}
