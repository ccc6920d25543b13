/*
 * Checks AdvertisingRules against the shipped asset and against hand-made rule tables. The first
 * test shows that matching ignores case and a trailing dot, takes subdomains under a suffix, and
 * rejects lookalike or embedded names. The second feeds one bad row at a time under a valid
 * tab-separated header and expects load to throw, then loads one valid row.
 */
package com.galdanex.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvertisingRulesTest {
    @Test
    fun shippedRulesMatchAdvertisingHostsOnly() {
        val rules = RuntimeEnvironment.getApplication().assets.open(AdvertisingRules.fileName)
            .reader().let(AdvertisingRules::load)
        assertTrue(rules.matches("App.Adjust.com."))
        assertTrue(rules.matches("doubleclick.net"))
        assertTrue(rules.matches("ads.g.doubleclick.net"))
        assertFalse(rules.matches("eu.app.adjust.com"))
        assertFalse(rules.matches("doubleclick.net.example.org"))
        assertFalse(rules.matches("notdoubleclick.net"))
        assertTrue(rules.matchesDouyinLiveStream("pull-flv-l1.douyinliving.com"))
        assertFalse(rules.matchesDouyinLiveStream("pull-flv-l1.douyinliving.com.example.org"))
        assertFalse(rules.matchesDouyinLiveStream("push-flv-l1.douyinliving.com"))
    }

    @Test
    fun malformedRulesAreRejected() {
        // There are four columns. Each bad row breaks one thing: a 64-character label, an
        // uppercase exact name, a single-label suffix, an unknown pattern kind, a non-HTTPS
        // source, or a missing note column.
        val header = "service\tpattern\tsource\tnote\n"
        for (row in listOf(
            "Ads\tsuffix:${"a".repeat(64)}.com\thttps://example.org/\t",
            "Ads\texact:Ads.example.com\thttps://example.org/\t",
            "Ads\tsuffix:com\thttps://example.org/\t",
            "Ads\tregex:ads.example.com\thttps://example.org/\t",
            "Ads\texact:ads.example.com\thttp://example.org/\t",
            "Ads\texact:ads.example.com\thttps://example.org/",
        )) {
            assertThrows(row, Exception::class.java) { AdvertisingRules.load((header + row).reader()) }
        }
        // Underscores, digits and hyphens in a name must load without throwing.
        AdvertisingRules.load((header + "Ads\texact:ads_1.example-2.com\thttps://example.org/\t").reader())
    }
}
