/*
 * Connects the routing-rule screen to RuleRepository: constructing it registers it with the view,
 * and start loads the rules list. Rule and ACL changes reload the list, while saves, reorders and
 * the domain strategy and default tag settings go straight to the repository.
 */
package com.github.ixtavan.bifrostv.main.routing

import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.source.RuleDataSource
import com.github.ixtavan.bifrostv.data.source.RuleRepository
import java.io.InputStream

class RoutingPresenter(
        private val repository: RuleRepository,
        val view: RoutingContract.RoutingView
): RoutingContract.RoutingPresenter {
    init {
        view.presenter = this
    }

    override fun start() {
        loadRules()
    }

    override fun loadRules() {
        view.setLoadingIndicator(true)

        repository.getRules(object : RuleDataSource.LoadRulesCallback {
            override fun onRulesLoaded(rules: List<Rule>) {
                // Results are dropped if the view is no longer active, so an inactive view is
                // never touched.
                if (view.isActive) {
                    view.setLoadingIndicator(false)
                    if (rules.isEmpty()) {
                        // Show a message indicating there are no rules.
                        view.showNoRules()
                    } else {
                        // Show the list of rules
                        view.showRules(rules)
                    }
                }
            }

            // Missing data shows the same empty state as an empty list, with no separate error.
            override fun onDataNotAvailable() {
                if (view.isActive) {
                    view.setLoadingIndicator(false)
                    view.showNoRules()
                }
            }
        })
    }

    override fun deleteRule(rule: Rule) {
        // A rule with id 0 is skipped entirely: nothing is deleted and the list is not reloaded.
        if (rule.id != 0) {
            repository.deleteRule(rule.id)
            loadRules()
        }
    }

    override fun saveRule(rule: Rule) {
        repository.saveRule(rule)
    }

    override fun reorderList(rules: List<Rule>) {
        // Each rule's idx becomes its list position, so rules [A, B, C] get 0, 1, 2 before the
        // whole list is persisted in one call.
        for ((idx, rule) in rules.withIndex()) {
            rule.idx = idx
        }
        repository.updateRules(rules)
    }

    override fun saveAclRule(baseName: String, input: InputStream) {
        repository.saveAclRules(baseName, input)
        loadRules()
    }

    override fun getDomainStrategy(): String {
        return repository.getDomainStrategy()
    }

    override fun saveDomainStrategy(domainStrategy: String) {
        repository.saveDomainStrategy(domainStrategy)
    }

    override fun getDefaultRuleTag(): String {
        return repository.getDefaultTag()
    }

    override fun saveDefaultRuleTag(tag: String) {
        repository.saveDefaultTag(tag)
    }
}
