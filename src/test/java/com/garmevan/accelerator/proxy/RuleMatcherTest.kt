/*
 * Checks RuleMatcher: an empty map or "global" mode proxies every host, while split mode proxies
 * only hosts matched by suffixes, wildcard domains or exact domains. direct_cn keeps domestic
 * hosts direct unless it is set to false.
 */
package com.garmevan.accelerator.proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleMatcherTest {
    /**
     * direct_cn is off, so only the lists decide.
     */
    private val split = mapOf(
        "mode" to "split",
        "direct_cn" to false,
        "suffixes" to listOf(".example"),
        "domains" to listOf("*.wild.org", "exact.net"),
    )

    @Test
    fun globalModeSendsEveryHostThroughTheRelay() {
        assertTrue(RuleMatcher.isGlobalMode(emptyMap()))
        assertTrue(RuleMatcher.isGlobalMode(mapOf("mode" to "global")))
        assertFalse(RuleMatcher.isGlobalMode(split))
        assertTrue(RuleMatcher.shouldProxy("any.host", mapOf("mode" to "global", "direct_cn" to false)))
    }

    @Test
    fun splitModeMatchesSuffixesWildcardsAndExactDomains() {
        // The cases show that "*.wild.org" covers the apex and deeper subdomains but not
        // notwild.org. Exact domains are trimmed and case-insensitive but do not cover subdomains,
        // and an empty host is never proxied.
        val cases = mapOf(
            "a.example" to true,
            "WILD.ORG" to true,
            "deep.sub.wild.org" to true,
            "notwild.org" to false,
            " exact.net " to true,
            "sub.exact.net" to false,
            "other.com" to false,
            "" to false,
        )
        assertEquals(cases, cases.mapValues { RuleMatcher.shouldProxy(it.key, split) })
    }

    @Test
    fun directCnKeepsDomesticHostsDirectUnlessTurnedOff() {
        // direct_cn is on when absent, so global mode still sends this host direct.
        assertFalse(RuleMatcher.shouldProxy("www.baidu.com", mapOf("mode" to "global")))
        assertFalse(RuleMatcher.shouldProxy("www.baidu.com", mapOf("mode" to "global", "direct_cn" to true)))
        assertTrue(RuleMatcher.shouldProxy("www.baidu.com", mapOf("mode" to "global", "direct_cn" to false)))
    }
}
