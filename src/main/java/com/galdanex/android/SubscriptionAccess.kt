package com.galdanex.android

/**
 * Only ACTIVE lets filtering run when the policy requires a subscription.
 */
enum class SubscriptionAccess { UNKNOWN, ACTIVE, INACTIVE, PENDING, SUSPENDED }
