/*
 * Pure decision helpers for subscription policy and access checks.
 */
@file:JvmName("SubscriptionBackendKt")

package com.galdanex.android

/**
 * Accepts a policy only if every field matches exactly and enabled is a real Boolean. A JSON
 * string "true", or a schemaVersion of 1.0 (a Double), yields null.
 */
fun matchingSubscriptionRequirement(
    schemaVersion: Any?, project: Any?, platform: Any?, version: Any?,
    enabled: Any?, expectedVersion: String
): Boolean? =
    if (schemaVersion != 1 || project != PROJECT || platform != PLATFORM ||
        version != expectedVersion || enabled !is Boolean) null
    else enabled

/**
 * Only an explicit false opens filtering to everyone. Both null and true require ACTIVE, so (null,
 * PENDING) gives false.
 */
fun permitsFiltering(requirement: Boolean?, access: SubscriptionAccess): Boolean =
    requirement == false || access == SubscriptionAccess.ACTIVE

private const val PROJECT = "adfilter"

private const val PLATFORM = "android"
