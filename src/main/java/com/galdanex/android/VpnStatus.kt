/*
 * Lists the six lifecycle states that a VpnState can carry.
 */
package com.galdanex.android

enum class VpnStatus { STOPPED, STARTING, RUNNING, WAITING_NETWORK, STOPPING, ERROR }
