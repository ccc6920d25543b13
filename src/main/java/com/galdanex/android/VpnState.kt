/*
 * Immutable snapshot of VPN status with an optional error string resource, direct route counts and
 * DNS reachability check results.
 */
package com.galdanex.android

import androidx.annotation.StringRes

data class VpnState(
    val status: VpnStatus,
    @StringRes val errorResId: Int? = null,
    val activeDirectRoutes: Int = 0,
    val requestedDirectRoutes: Int = 0,
    val dnsReachable: Boolean? = null,
    val dnsCheckedAt: Long? = null,
    val checkingDns: Boolean = false,
)
