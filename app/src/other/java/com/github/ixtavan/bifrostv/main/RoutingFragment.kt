/*
 * Shows and edits the list of routing rules, along with two spinner settings (domain strategy and
 * default outbound tag), and passes every change to the presenter, which does the loading and
 * saving. The presenter drives the view through showRules, showNoRules and setLoadingIndicator
 * after start() runs on each resume. Users can drag rows to reorder them, swipe left to delete
 * with an undo Snackbar, and add preset rules from the options menu. The rule list held by
 * RuleListAdapter is shared by the adapter, the touch callback and the undo action, so each edit
 * changes that list and notifies the adapter at the same position. An interstitial ad is loaded in
 * onCreate, shown after an undo or on closing the help dialog, and loaded again each time one is
 * closed, unless ads are removed.
 */
package com.github.ixtavan.bifrostv.main

import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.rule.RuleActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.IOException
import java.io.InputStream
import java.util.Collections

class RoutingFragment : Fragment(), MainContract.RoutingView {

    override lateinit var presenter: MainContract.RoutingPresenter

    private var active = false
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is never called, so the routing
        // actions menu would not appear.
        setHasOptionsMenu(true)
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Loading again on close means a fresh ad is ready for the next showInterstitialAd call,
        // because a shown ad cannot be shown twice.
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        loadInterstitialAd()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_routing, container, false)
    }

    /**
     * Opens RuleActivity with the clicked rule as the "rule" extra to edit it; the add button in
     * onViewCreated opens the same activity with no extra.
     */
    private val itemListener by lazy { object: RuleItemListener{
        override fun onRuleClick(clickedRule: Rule) {
            val intent = Intent(context, RuleActivity::class.java).apply { putExtra("rule", clickedRule) }
            startActivity(intent)
        }
    }}

    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                .build()
    }

    /**
     * Starts empty and is filled when the presenter calls showRules; it is lazy so that the touch
     * callback, the undo action and the RecyclerView all share the same instance.
     */
    internal val listAdapter by lazy { RuleListAdapter(listOf(), itemListener) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<FloatingActionButton>(R.id.fab_add)
                .setOnClickListener {
                    val intent = Intent(context, RuleActivity::class.java)
                    startActivity(intent)
                }
        this.view!!.findViewById<RecyclerView>(R.id.rule_list).run {
            layoutManager = LinearLayoutManager(view.context)
            adapter = listAdapter
        }

        // Attaches drag and swipe handling to the same list that the adapter was set on above.
        ItemTouchHelper(ruleItemTouchCallback).attachToRecyclerView(this.view!!.findViewById<RecyclerView>(R.id.rule_list))

    }

    private val ruleItemTouchCallback by lazy { object : ItemTouchHelper.Callback() {

        private val background = ColorDrawable()

        private var deleteIcon: Drawable? = null

        /**
         * Rows can be dragged up or down to reorder them and swiped left to delete them; no other
         * swipe direction is allowed.
         */
        override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?)
            = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT)

        override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
            if (viewHolder != null && target != null) {
                // Both positions are read before the adapter is told of the move, which changes
                // them. The list then moves the row as the adapter shows it, the rows between
                // shifting by one, and the whole reordered list is handed to the presenter on
                // every step.
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                listAdapter.notifyItemMoved(from, to)
                // Worked example: dragging row 1 to row 3 takes the sublist at indices 1..3, [B,
                // C, D], and rotates it by -1 to [C, D, B], so B lands at index 3 and C and D each
                // move up one.
                Collections.rotate(listAdapter.ruleList.subList(minOf(from, to), maxOf(from, to) + 1),
                        if (from < to) -1 else 1)
                presenter.reorderList(listAdapter.ruleList)
            }
            return true
        }

        private var backgroundColor: Int? = null

        override fun onChildDraw(c: Canvas?, recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val context = recyclerView?.context
            if (context != null) {
                // The icon and the colour are fetched once, on the first draw that has a context,
                // and reused for every later frame of the swipe.
                if (deleteIcon == null) {
                    deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete)
                }
                val deleteIntrinsicWidth = deleteIcon!!.intrinsicWidth
                val deleteIntrinsicHeight = deleteIcon!!.intrinsicHeight

                if (backgroundColor == null) {
                    backgroundColor = ContextCompat.getColor(context, R.color.md_red500)
                }

                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom - itemView.top

                background.color = backgroundColor!!
                // dX is negative while swiping left, so the red area runs from the row's right
                // edge back by as far as the row has moved.
                background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background.draw(c)

                // The icon is centred vertically and inset from the right edge by the same margin
                // as from the top; for example a 72 px row with a 24 px icon gives a 24 px margin,
                // with the icon's right edge at right - 24 and its left edge at right - 48.
                val deleteIconTop = itemView.top + (itemHeight - deleteIntrinsicHeight) / 2
                val deleteIconLeft = itemView.right - (itemHeight - deleteIntrinsicHeight) / 2 - deleteIntrinsicWidth
                val deleteIconRight = itemView.right - (itemHeight - deleteIntrinsicHeight) / 2
                val deleteIconBottom = deleteIconTop + deleteIntrinsicHeight

                deleteIcon?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
                deleteIcon?.draw(c)
            }

            // The base call moves the row by dX itself, after the background and icon have been
            // drawn behind it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition
            // The rule is taken out of the adapter list and deleted through the presenter right
            // away, and its old position is kept so that undo can put it back at the same place.
            val rule = listAdapter.ruleList.removeAt(position)
            listAdapter.notifyItemRemoved(position)
            presenter.deleteRule(rule)
            showRuleRemoved(rule, position)
        }
    }}

    /**
     * The getter always reads the value from the presenter, and the setter saves it there first,
     * so the initialiser only fills the unused backing field.
     */
    private var domainStrategy: String = "IPIfNonMatch"
        get() = presenter.domainStrategy
        set(value) {
            presenter.saveDomainStrategy(value)
            field = value
        }

    private var defaultRule: String = "proxy"
        get() = presenter.defaultRuleTag
        set(value) {
            presenter.saveDefaultRuleTag(value)
            field = value
        }

    override fun onStart() {
        super.onStart()

        // Each spinner is set to the index of the stored value in its string array; if no entry
        // matches, the spinner keeps whatever selection it already had.
        val domainStrategyList = resources.getStringArray(R.array.domain_strategy_list)
        val defaultRuleList = resources.getStringArray(R.array.rule_outbound_tag_list)

        domainStrategyList.forEachIndexed { index, s ->
            if (domainStrategy == s) {
                view!!.findViewById<AppCompatSpinner>(R.id.domain_strategy).setSelection(index)
            }
        }

        defaultRuleList.forEachIndexed { index, s ->
            if (defaultRule == s) {
                view!!.findViewById<AppCompatSpinner>(R.id.default_rule).setSelection(index)
            }
        }

        // The listeners are attached only after the initial selections have been set, and each
        // selection is saved through the property setter.
        view!!.findViewById<AppCompatSpinner>(R.id.domain_strategy).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // do nothing
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                domainStrategy = domainStrategyList[position]
            }

        }

        view!!.findViewById<AppCompatSpinner>(R.id.default_rule).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // do nothing
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                defaultRule = defaultRuleList[position]
            }

        }
    }

    override fun setActive(isActive: Boolean) {
        this.active = isActive
    }

    /**
     * The answer comes from whether the fragment is attached to its activity.
     */
    override fun isActive(): Boolean = isAdded

    override fun onResume() {
        super.onResume()
        // The presenter is started on every resume, so the rules are reloaded when the user comes
        // back from RuleActivity.
        presenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.routing_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_add_bypass_lan -> {
                addBypassLanRule(); true
            }
            R.id.action_add_gfw_list -> {
                addGfwListRule(); true
            }
            R.id.action_help -> {
                showHelp(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The view is made visible before show() and set to GONE only after hide(), so the progress
     * bar takes no layout space while it is hidden.
     */
    override fun setLoadingIndicator(active: Boolean) {
        if (active) {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).run {
                visibility = View.VISIBLE
                show()
            }
        } else {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).run {
                hide()
                visibility = View.GONE
            }
        }
    }

    override fun showRules(rules: List<Rule>) {
        view!!.findViewById<LinearLayout>(R.id.no_rules).visibility = View.GONE
        view!!.findViewById<RecyclerView>(R.id.rule_list).visibility = View.VISIBLE
        // Assigning the list goes through the adapter's setter, which copies the rules into a new
        // mutable list and redraws every row.
        listAdapter.ruleList = rules.toMutableList()
    }

    override fun showNoRules() {
        view!!.findViewById<LinearLayout>(R.id.no_rules).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.rule_list).visibility = View.GONE
    }

    internal fun showRuleRemoved(rule: Rule, position: Int) {
        view?.run {
            Snackbar.make(this, R.string.message_routing_rule_removed, Snackbar.LENGTH_LONG).setAction(R.string.message_action_undo) {
                presenter.saveRule(rule)
                // The rule is saved again and put back at the position it was swiped from; the
                // list is shown again because deleting the last rule may have left it hidden
                // behind the empty view.
                listAdapter.ruleList.add(position, rule)
                listAdapter.notifyItemInserted(position)
                this@RoutingFragment.view!!.findViewById<RecyclerView>(R.id.rule_list).visibility = View.VISIBLE
                this@RoutingFragment.view!!.findViewById<LinearLayout>(R.id.no_rules).visibility = View.GONE
                showInterstitialAd()
            }.show()
        }
    }

    private fun showHelp() {
        context?.let {
            android.support.v7.app.AlertDialog.Builder(it)
                    .setCancelable(false)
                    .setTitle(R.string.action_help)
                    .setMessage(R.string.routing_help_content)
                    .setPositiveButton(R.string.dialog_btn_ok) { dialog, _ ->
                        dialog.dismiss()
                        // An ad is shown only when the help dialog is closed with OK; the neutral
                        // button opens the routing documentation in a custom tab.
                        showInterstitialAd()
                    }
                    .setNeutralButton(R.string.dialog_btn_more) { _, _ ->
                        customTabsIntent.launchUrl(activity, Uri.parse("https://www.v2ray.com/chapter_02/03_routing.html"))
                    }
                    .show()
        }
    }

    private fun addBypassLanRule() {
        // Builds a rule that sends matches to the "direct" outbound; its match list is stored as
        // JSON text, and the list is reloaded so the new rule appears.
        val rule = Rule(name = getString(R.string.routing_rule_name_bypass_lan),
                rule = "field",
                outboundTag = "direct")
        rule.matchList = "[{\"type\": 2, \"content\": \"private\"}]"
        presenter.saveRule(rule)
        presenter.loadRules()
    }

    private fun addGfwListRule() {
        var stream: InputStream? = null
        try {
            // If the bundled asset cannot be opened, stream stays null and no rule is saved, with
            // no message shown to the user.
            stream = App.app.assets.open("gfwlist.acl")
        } catch (e: IOException) {
            // do nothing
        }
        if (stream != null) {
            presenter.saveAclRule("GFWList", stream)
        }
    }

    inner class RuleListAdapter(ruleList: List<Rule>, private val itemListener: RuleItemListener) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Every new list given to the setter replaces the old one and redraws all rows; moves,
         * removals and inserts edit this list in place and notify only the rows that changed.
         */
        var ruleList: MutableList<Rule> = ruleList.toMutableList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_rule_match_item,
                    parent, false)
            return ViewHolder(v)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val rule = ruleList[position]
            holder.setRule(rule)
            holder.view.run {
                // The listener holds the rule that was bound here, so it is set again each time
                // the holder is bound to another row.
                setOnClickListener { itemListener.onRuleClick(rule) }
            }
        }

        override fun getItemCount() = ruleList.size
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun setRule(rule: Rule){
            view.findViewById<TextView>(R.id.item_title).text = rule.name
            // The outbound tag is shown in upper case, and the summary is a label followed by the
            // number of entries in the rule's list.
            view.findViewById<TextView>(R.id.item_tag).text = rule.outboundTag.toUpperCase()
            view.findViewById<TextView>(R.id.item_summary).text =
                    "${view.context.getString(R.string.routing_rule_match_count)} ${rule.list.size}"
        }
    }

    interface RuleItemListener {

        fun onRuleClick(clickedRule: Rule)
    }

    private fun loadInterstitialAd() {
        // Nothing is loaded or shown once ads are removed; any exception thrown while requesting
        // an ad is ignored.
        if (App.app.isAdsRemoved) {
            return
        }

        try {
            val adRequest = AdRequest.Builder()
                    .build()

            mInterstitialAd.loadAd(adRequest)

        } catch (e: Exception) { /* do nothing */ }
    }

    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) {
            return
        }

        try {
            // Showing is skipped if no ad has finished loading yet, so the call never waits for an
            // ad.
            if (mInterstitialAd.isLoaded)
                mInterstitialAd.show()
        } catch (e: Exception) { /* do nothing */ }

    }

    companion object {

        fun newInstance(): RoutingFragment = RoutingFragment()
    }
}
