/*
 * Validates user-entered match content by embedding it in a minimal v2ray config.
 * V2ray.checkConfig then runs on that config off the main thread, and the entries are added to the
 * view as MatchItems only if the config is accepted. Save and delete go straight to the repository
 * and then return the view to custom routing.
 */
package com.github.ixtavan.bifrostv.rule

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.data.MatchItem
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.source.RuleRepository
import com.github.ixtavan.bifrostv.util.AppExecutors
import org.json.JSONArray
import v2ray.V2ray

class RulePresenter(
        val view: RuleContract.View,
        private val repository: RuleRepository,
        internal val appExecutors: AppExecutors
): RuleContract.Presenter {

    init {
        view.presenter = this
    }

    override fun start() {
    }

    override fun checkMatchContent(matchType: Int, content: String) {
        // Takes one entry per line and drops blank lines without trimming. For example, "a\n\n b"
        // becomes ["a", " b"].
        val matchItems = content.split("\n").filter {
            it.isNotBlank()
        }
        // Types listed in Rule.MATCH_IP go under the "ip" field, and all others go under "domain".
        val key = if (Rule.MATCH_IP.contains(matchType)) "ip" else "domain"
        // Types 2, 4, 5, 6 and 7 get the prefixes geoip:, domain:, regexp:, geosite: and full:,
        // while other types pass unchanged. For example, type 6 with "cn" checks "geosite:cn".
        val items = matchItems.map { MatchItem(matchType, it).toFormatted() }
        // JSONArray quotes and escapes each entry, so the interpolation below yields valid JSON.
        val arr = JSONArray()
        for (item in items) {
            arr.put(item)
        }
        // A freedom outbound tagged "direct" gives the single field rule a valid target, so only
        // the match entries can fail the check.
        val config = """
            {
                "log": {
                    "loglevel": "none"
                },
                "inbounds": [],
                "outbounds": [{
                    "protocol": "freedom",
                    "settings": {},
                    "tag": "direct"
                }],
                "routing": {
                    "domainStrategy": "IPIfNonMatch",
                    "rules": [
                        {
                            "type": "field",
                            "$key": $arr,
                            "outboundTag": "direct"
                        }
                    ]
                }
            }
        """.trimIndent()

        view.setLoadingIndicator(true)
        // The check runs on networkIO, and its result is posted back to the main thread for view
        // calls.
        appExecutors.networkIO.execute {
            val workDir = App.app.filesDir
            val res = V2ray.checkConfig(config, workDir.absolutePath)
            appExecutors.mainThread.execute {
                view.setLoadingIndicator(false)
                // The indicator is cleared even for an inactive view, but results are dropped.
                if (!view.isActive) {
                    return@execute
                }

                if (res) {
                    val results = arrayListOf<MatchItem>()
                    // The unprefixed entries are stored; prefixes exist only for the check.
                    for (item in matchItems) {
                        results.add(MatchItem(matchType, item))
                    }
                    view.addMatchItems(matchType, results)
                } else {
                    view.showMatchItemError()
                }
            }
        }

    }

    override fun saveRule(rule: Rule) {
        // Unchecked rules are never written to the repository.
        if (rule.check()) {
            repository.saveRule(rule)
            view.showCustomRouting()
        } else {
            view.showRuleCheckError()
        }
    }

    override fun deleteRule(rule: Rule) {
        // An id of 0 marks a rule that was never saved, so there is nothing to delete and the view
        // stays put.
        if (rule.id == 0) return

        repository.deleteRule(rule.id)
        view.showCustomRouting()
    }
}
