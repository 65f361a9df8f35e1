package com.github.ixtavan.bifrostv.data.source

import com.github.ixtavan.bifrostv.data.Rule

/**
 * The callback through which [RuleRepository] answers.
 */
interface RuleDataSource {

    interface LoadRulesCallback {
        fun onRulesLoaded(rules: List<Rule>)
        fun onDataNotAvailable()
    }
}
