/*
 * Defines the calls between the routing screen and its presenter. The view shows a loading state,
 * a rule list or an empty state. The presenter loads, saves, deletes and reorders rules, imports
 * an ACL stream under a base name, and reads and writes the domain strategy and the default
 * outbound tag.
 */
package com.github.ixtavan.bifrostv.main.routing

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.data.Rule
import java.io.InputStream

/**
 * The routing screen and its presenter.
 */
interface RoutingContract {

    interface RoutingView : BaseView<RoutingPresenter> {
        /** Whether the fragment is still added to its activity. */
        var isActive: Boolean

        fun setLoadingIndicator(active: Boolean)
        fun showRules(rules: List<Rule>)
        fun showNoRules()
    }

    interface RoutingPresenter : BasePresenter {
        fun loadRules()
        fun deleteRule(rule: Rule)
        fun saveRule(rule: Rule)
        fun reorderList(rules: List<Rule>)
        fun saveAclRule(baseName: String, input: InputStream)
        fun getDomainStrategy(): String
        fun saveDomainStrategy(domainStrategy: String)
        fun getDefaultRuleTag(): String
        fun saveDefaultRuleTag(tag: String)
    }
}
