/*
 * Parses a tab-separated rule list into exact-host and suffix-domain sets, then tests hostnames
 * against them. Instances come only from load, since the constructor is private; matches checks
 * exact hits first, then the host and each parent domain against the suffix rules.
 */
package com.galdanex.android

import java.io.Reader
import java.util.Locale

internal class AdvertisingRules private constructor(
    private val exact: Set<String>,
    private val suffix: Set<String>
) {
    fun matches(hostname: String): Boolean {
        val host = hostname.lowercase(Locale.ROOT).removeSuffix(".")
        if (host in exact || host in suffix) return true

        // Check every parent domain against the suffix rules.
        var index = host.indexOf('.')
        // Example: "a.b.example.com" tests "b.example.com", then "example.com", then "com" against
        // the suffix rules.
        while (index >= 0) {
            if (host.substring(index + 1) in suffix) return true
            index = host.indexOf('.', index + 1)
        }
        return false
    }

    /**
     * A "pull-" host matches when it has no dot or ends exactly in "douyinliving.com"; unlike
     * matches, this check neither lowercases nor strips a trailing dot.
     */
    fun matchesDouyinLiveStream(hostname: String): Boolean =
        hostname.startsWith("pull-") &&
            hostname.substringAfter('.', "").let { domain ->
                domain.isEmpty() || domain == "douyinliving.com"
            }

    companion object {
        const val fileName = "advertising-platforms.tsv"
        private val label = Regex("[a-z0-9_-]{1,63}")

        /**
         * Rows must be "kind:value" patterns with at least two labels and an https source; any bad
         * row, duplicate within a kind, or empty result throws instead of loading.
         */
        fun load(reader: Reader): AdvertisingRules = reader.buffered().use { input ->
            require(input.readLine() == "service\tpattern\tsource\tnote")

            val exact = linkedSetOf<String>()
            val suffix = linkedSetOf<String>()

            input.lineSequence().filter(String::isNotBlank).forEach { line ->
                val fields = line.split('\t', limit = 4)
                require(fields.size == 4 && fields[0].isNotBlank() && fields[2].startsWith("https://"))

                val pattern = fields[1]
                val value = pattern.substringAfter(':')
                val labels = value.split('.')
                require(value.length <= 253 && labels.size >= 2 && labels.all(label::matches))

                val target = when (pattern.substringBefore(':')) {
                    "exact" -> exact
                    "suffix" -> suffix
                    else -> error("Unsupported advertising rule")
                }
                require(target.add(value))
            }

            require(exact.isNotEmpty() || suffix.isNotEmpty())
            AdvertisingRules(exact, suffix)
        }
    }
}
