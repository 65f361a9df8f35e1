/*
 * Reads and writes custom rules through RuleDao and two routing settings through the store table,
 * and turns an ACL-style list into new rules. Settings are looked up by string resource keys, so
 * App must have been created before any of them is used.
 */
package com.github.ixtavan.bifrostv.data.source

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.KeyValuePair
import com.github.ixtavan.bifrostv.data.MatchItem
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.source.local.KeyValueDao
import com.github.ixtavan.bifrostv.data.source.local.RuleDao
import com.github.ixtavan.bifrostv.util.Util
import java.io.InputStream

/**
 * Custom routing rules, in idx order, and the routing settings kept in the store table under the
 * keys the config builder reads.
 */
class RuleRepository(private val ruleDao: RuleDao, private val keyValueDao: KeyValueDao) {

    fun getRules(callback: RuleDataSource.LoadRulesCallback) {
        val rules = try {
            // The DAO query has no ORDER BY, so sorting happens here. A DAO exception ends in
            // onDataNotAvailable, while the callback runs outside the try, so its own errors are
            // not reported as missing data.
            ruleDao.getRules().sortedBy { it.idx }
        } catch (e: Exception) {
            callback.onDataNotAvailable()
            return
        }
        callback.onRulesLoaded(rules)
    }

    fun saveRule(rule: Rule) = ruleDao.insertRule(rule)

    fun deleteRule(ruleId: Int) {
        ruleDao.deleteRuleById(ruleId)
    }

    fun updateRules(rules: List<Rule>) = ruleDao.updateRules(rules.toMutableList())

    fun getDomainStrategy(): String = getValue(R.string.pref_key_routing_domain_strategy, "IPIfNonMatch")

    fun saveDomainStrategy(domainStrategy: String) = putValue(R.string.pref_key_routing_domain_strategy, domainStrategy)

    fun getDefaultTag(): String = getValue(R.string.pref_key_routing_default_rule, "proxy")

    fun saveDefaultTag(tag: String) = putValue(R.string.pref_key_routing_default_rule, tag)

    /**
     * Imports a rule list in ACL form: "[proxy_list]" and "[bypass_list]" sections of IP
     * addresses, CIDRs and domain regexps, "#" comments. Each section's IP and domain entries
     * become one rule each, named [baseName], after the rules already stored.
     */
    fun saveAclRules(baseName: String, input: InputStream) {
        // Entries before the first section header, or under any other header, are dropped because
        // no tag is set for them.
        var outboundTag: String? = null
        val sections = linkedMapOf<String, MutableList<MatchItem>>()
        input.bufferedReader().useLines { lines ->
            for (line in lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
                when (line) {
                    "[proxy_list]" -> outboundTag = "proxy"
                    "[bypass_list]" -> outboundTag = "direct"
                    else -> if (line.startsWith("[")) outboundTag = null else outboundTag?.let {
                        // If the whole line is an IP the entry gets type 0; if only the part
                        // before "/" is one it gets type 1; anything else is kept as a domain
                        // regexp, type 5.
                        val type = when {
                            Util.isIp(line) -> 0
                            Util.isIp(line.substringBefore('/')) -> 1
                            else -> 5
                        }
                        sections.getOrPut(it) { mutableListOf() }.add(MatchItem(type, line))
                    }
                }
            }
        }
        // New rules are numbered from the current rule count. For example, with three rules
        // stored, a file with IP and domain entries in both sections adds idx 3, 4, 5 and 6, in
        // the order the sections first appeared.
        var idx = ruleDao.getRules().size
        for ((tag, items) in sections) {
            for (fieldItems in items.groupBy { it.fieldName }.values) {
                ruleDao.insertRule(Rule(idx = idx++, name = baseName, outboundTag = tag).apply { list = fieldItems })
            }
        }
    }

    /**
     * A stored blank value falls back to defValue just like a missing key, e.g. an empty domain
     * strategy reads as IPIfNonMatch.
     */
    private fun getValue(keyId: Int, defValue: String): String =
            keyValueDao.get(App.app.getString(keyId))?.value?.takeIf { it.isNotBlank() } ?: defValue

    private fun putValue(keyId: Int, value: String) = keyValueDao.put(KeyValuePair(App.app.getString(keyId), value))
}
