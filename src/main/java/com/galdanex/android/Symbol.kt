/*
 * Enumerates four symbol kinds: shield, power, diagnostics and settings.
 */
package com.galdanex.android

enum class Symbol { SHIELD, POWER, DIAGNOSTICS, SETTINGS }
