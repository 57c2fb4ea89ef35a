/*
 * Decides per host whether traffic goes through the relay, from a rules map with keys "mode",
 * "direct_cn", "suffixes" and "domains". Hosts in the built-in domestic lists go direct unless
 * direct_cn is false. Otherwise any mode except "split" proxies everything, and split mode proxies
 * only hosts matching a listed suffix or domain pattern.
 */
package com.garmevan.accelerator.proxy

object RuleMatcher {
    private val cnSuffixes = listOf(
        "", "", "", "", "",
    )

    private val cnHosts = listOf(
        "baidu.com", "bdstatic.com", "", "", "gtimg.com",
        "", "tmall.com", "alicdn.com", "alipay.com", "", "",
        "", "netease.com", "", "weibo.com", "bilibili.com",
        "", "douyin.com", "bytedance.com", "toutiao.com",
        "meituan.com", "dianping.com", "", "", "aliyun.com", "tencent.com",
    )

    fun isGlobalMode(rules: Map<String, Any>): Boolean {
        // A missing "mode" key also counts as global: an empty map gives true, mode "split" gives
        // false.
        return rules["mode"] != "split"
    }

    private fun isLikelyDomesticHost(host: String): Boolean {
        val h = host.trim().trimEnd(*charArrayOf()).lowercase()
        if (h.isEmpty()) return false
        if (h.endsWith("") || h.endsWith("")) return true
        for (suffix in cnSuffixes) {
            if (h == suffix || h.endsWith(".$suffix")) return true
        }
        for (domain in cnHosts) {
            if (h == domain || h.endsWith(".$domain")) return true
        }
        return false
    }

    /** 返回 true 表示走 relay；false 表示本地直连 */
    fun shouldProxy(host: String, rules: Map<String, Any>): Boolean {
        val h = host.trim().trimEnd(*charArrayOf()).lowercase()
        if (h.isEmpty()) return false

        // Only an explicit false disables the domestic shortcut; a missing key or any other value
        // keeps it.
        if (rules["direct_cn"] != false && isLikelyDomesticHost(h)) {
            return false
        }
        if (isGlobalMode(rules)) {
            return true
        }
        @Suppress("UNCHECKED_CAST")
        val suffixes = rules["suffixes"] as? List<String> ?: emptyList()
        for (suffix in suffixes) {
            val p = suffix.lowercase()
            // A plain string ending with no dot boundary, so suffix "le.com" also matches
            // "google.com".
            if (h == p || h.endsWith(p)) return true
        }
        @Suppress("UNCHECKED_CAST")
        val domains = rules["domains"] as? List<String> ?: emptyList()
        for (pattern in domains) {
            val p = pattern.lowercase().trim()
            // "*.example.com" matches example.com and every subdomain; any other pattern must
            // equal the host exactly.
            if (p.startsWith("*.")) {
                val base = p.removePrefix("*.")
                if (h == base || h.endsWith(".$base")) return true
            } else if (h == p) {
                return true
            }
        }
        return false
    }
}
