/*
 * Declares the two sides of the rule editor. The presenter validates match content and saves or
 * deletes rules. It reports back through the view's loading, error and item-adding callbacks.
 */
package com.github.ixtavan.bifrostv.rule

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.data.MatchItem
import com.github.ixtavan.bifrostv.data.Rule

interface RuleContract {

    interface View: BaseView<Presenter> {

        fun showRuleCheckError()

        fun showCustomRouting()

        fun setLoadingIndicator(active: Boolean)

        /**
         * The presenter checks this before delivering asynchronous results.
         */
        var isActive: Boolean

        fun showMatchItemError()

        fun addMatchItems(matchType: Int, items: List<MatchItem>)
    }

    interface Presenter: BasePresenter {

        fun checkMatchContent(matchType: Int, content: String)

        fun saveRule(rule: Rule)

        fun deleteRule(rule: Rule)
    }
}
