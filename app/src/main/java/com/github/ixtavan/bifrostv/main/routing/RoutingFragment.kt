/*
 * Shows the routing rules as a list that can be added to, opened, reordered by drag and deleted by
 * swipe with undo, and edits two global settings, the domain strategy and the default rule,
 * through spinners. Persistence goes through the presenter: onResume calls presenter.start(),
 * which answers through setLoadingIndicator, showRules or showNoRules, while edits call saveRule,
 * deleteRule, reorderList or the save methods behind the two property setters. The adapter's
 * ruleList is the shared in-memory copy: showRules replaces it, and drag, swipe and undo change it
 * in place and then notify the adapter. Interstitial ads load in onCreate, reload after each
 * close, and show after an undo or after help is dismissed, unless ads are removed.
 */
package com.github.ixtavan.bifrostv.main.routing

import android.content.Context
import android.content.DialogInterface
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
import android.support.v7.app.AlertDialog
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
import com.github.ixtavan.bifrostv.util.requireView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import java.io.IOException
import java.io.InputStream
import java.util.Collections

class RoutingFragment : Fragment(), RoutingContract.RoutingView {

    /**
     * Must be assigned before onResume, because presenter.start() and the defaultRule and
     * domainStrategy properties all read it.
     */
    override lateinit var presenter: RoutingContract.RoutingPresenter

    /**
     * The getter reads isAdded on every access, so the presenter can check whether the fragment is
     * attached before calling back.
     */
    override var isActive: Boolean = false
        get() = isAdded

    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is not invoked, and the add-rule and help actions
        // never appear.
        setHasOptionsMenu(true)

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        // An interstitial can be shown once per load, so a new one is requested on close to have
        // one ready for the next showInterstitialAd call.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        loadInterstitialAd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_routing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fab = requireView().findViewById<FloatingActionButton>(R.id.fab_add)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // No "rule" extra is passed, unlike itemListener, so RuleActivity opens for a new
                // rule.
                val intent = Intent(context, RuleActivity::class.java)
                startActivity(intent)
            }
        })

        val recyclerView =  requireView().findViewById<RecyclerView>(R.id.rule_list)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        // The lazy adapter is created here on first access, starting with an empty list until the
        // presenter calls showRules.
        recyclerView.adapter = listAdapter

        // Attaches ruleItemTouchCallback, which handles vertical drag to reorder and left swipe to
        // delete.
        ItemTouchHelper(ruleItemTouchCallback).attachToRecyclerView(requireView().findViewById(R.id.rule_list))
    }

    override fun onStart() {
        super.onStart()

        val domainStrategyList = resources.getStringArray(R.array.domain_strategy_list)
        val defaultRuleList = resources.getStringArray(R.array.rule_outbound_tag_list)
        var index = 0
        // Selects the spinner row whose index matches the stored value in the string array; for
        // example, a stored value equal to the array's second entry selects row 1. If no entry
        // matches, the spinner keeps its current row.
        for (s in domainStrategyList) {
            if (domainStrategy == s) {
                val spinner = requireView().findViewById<AppCompatSpinner>(R.id.domain_strategy)
                spinner.setSelection(index)
            }
            index++
        }
        index = 0
        for (s in defaultRuleList) {
            if (defaultRule == s) {
                val spinner = requireView().findViewById<AppCompatSpinner>(R.id.default_rule)
                spinner.setSelection(index)
            }
            index++
        }

        val spinnerDomainStrategy = requireView().findViewById<AppCompatSpinner>(R.id.domain_strategy)
        // The listeners are set after the setSelection calls above, and each pick is written back
        // through the property setter to the presenter.
        spinnerDomainStrategy.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Relies on the spinner's rows being in the same order as domain_strategy_list.
                domainStrategy = domainStrategyList[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val spinnerDefaultRule = requireView().findViewById<AppCompatSpinner>(R.id.default_rule)
        spinnerDefaultRule.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                defaultRule = defaultRuleList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Loading in onResume refreshes the list after returning from RuleActivity.
        presenter.start()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.routing_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Each handled action returns true to mark the menu event as consumed; other items go
            // to the superclass.
            R.id.action_add_bypass_lan -> { addBypassLanRule(); true }
            R.id.action_add_gfw_list -> { addGfwListRule(); true }
            R.id.action_help -> { showHelp(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun setLoadingIndicator(active: Boolean) {
        if (active) {
            // Visibility is toggled as well as show/hide, so the bar takes no layout space while
            // hidden.
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
        } else {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

    override fun showRules(rules: List<Rule>) {
        requireView().findViewById<LinearLayout>(R.id.no_rules).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rule_list).visibility = View.VISIBLE
        // A mutable copy lets drag, swipe and undo edit the list in place; the ruleList setter
        // then refreshes the whole adapter.
        listAdapter.ruleList = rules.toMutableList()
    }

    override fun showNoRules() {
        requireView().findViewById<LinearLayout>(R.id.no_rules).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rule_list).visibility = View.GONE
    }

    /**
     * Swipes can arrive while the view is being torn down, so the snackbar is only made when a
     * view exists. Undo saves the rule again and reinserts it at the position it was swiped from,
     * making the list visible again.
     */
    private fun showRuleRemoved(rule: Rule, position: Int) {
        if (view != null) {
            Snackbar.make(requireView(), R.string.message_routing_rule_removed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.message_action_undo, object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            presenter.saveRule(rule)
                            listAdapter.ruleList.add(position, rule)
                            listAdapter.notifyItemInserted(position)
                            requireView().findViewById<RecyclerView>(R.id.rule_list).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.no_rules).visibility = View.GONE
                            showInterstitialAd()
                        }
                    }).show()
        }
    }

    private fun showHelp() {
        if (context != null) {
            // Not cancelable, so the dialog closes only through its buttons; OK may show an ad,
            // and the neutral button opens the help page in a custom tab.
            AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setTitle(R.string.action_help)
                    .setMessage(R.string.routing_help_content)
                    .setPositiveButton(R.string.dialog_btn_ok, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            di.dismiss()
                            showInterstitialAd()
                        }
                    })
                    .setNeutralButton(R.string.dialog_btn_more, object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            customTabsIntent.launchUrl(activity,
                                    Uri.parse("https://www.v2ray.com/chapter_02/03_routing.html"))
                        }
                    })
                    .show()
        }
    }

    private fun addBypassLanRule() {
        // Saves a rule sending matches to the "direct" outbound, then reloads so the new rule
        // appears in the list.
        val rule = Rule(name = getString(R.string.routing_rule_name_bypass_lan), type = "field", outboundTag = "direct")
        rule.matchList = "[{\"type\": 2, \"content\": \"private\"}]"
        presenter.saveRule(rule)
        presenter.loadRules()
    }

    private fun addGfwListRule() {
        var inputStream: InputStream? = null
        try {
            // If the asset cannot be opened, nothing is saved and no message is shown; otherwise
            // the open stream is handed to the presenter to read.
            inputStream = App.app.assets.open("gfwlist.acl")
        } catch (e: IOException) {}
        if (inputStream != null) {
            presenter.saveAclRule("GFWList", inputStream)
        }
    }

    private fun loadInterstitialAd() {
        // Skips loading once ads are removed; any exception from the ad library is swallowed.
        if (App.app.isAdsRemoved) return
        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {}
    }

    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) return
        try {
            // Shows only an already loaded ad and never waits for one to load.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) {}
    }

    companion object {
        fun newInstance(): RoutingFragment {
            return RoutingFragment()
        }
    }

    /**
     * Lazy, so requireContext is only called on first use from the help dialog, while the fragment
     * is attached.
     */
    private val customTabsIntent: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                .build()
    }

    private val itemListener: RuleItemListener by lazy {
        object : RuleItemListener {
            override fun onRuleClick(clickedRule: Rule) {
                val intent = Intent(context, RuleActivity::class.java)
                // The clicked rule goes to RuleActivity under the "rule" key for editing.
                intent.putExtra("rule", clickedRule)
                startActivity(intent)
            }
        }
    }

    private val ruleItemTouchCallback = object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Rows can be dragged up or down, and swiped only to the left.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                                                              ItemTouchHelper.LEFT)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean{
            // Both positions are read before the adapter is told of the move, which changes them.
            // The list then moves the row as the adapter shows it, the rows between shifting by
            // one, and the whole reordered list is handed to the presenter on every step of a drag.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            listAdapter.notifyItemMoved(from, to)
            // Rotating the sublist moves one element to the other end. For example, with [A, B, C,
            // D], from 1 and to 3, the sublist [B, C, D] rotates by -1 to [C, D, B], giving [A, C,
            // D, B].
            Collections.rotate(listAdapter.ruleList.subList(minOf(from, to), maxOf(from, to) + 1),
                    if (from < to) -1 else 1)
            presenter.reorderList(listAdapter.ruleList)
            return true
        }

        // The icon and colour are resolved on the first draw and cached for later frames.
        private var deleteIcon: Drawable? = null

        private var backgroundColor: Int? = null

        private val background = ColorDrawable()

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                 actionState: Int, isCurrentlyActive: Boolean) {

            val context : Context? = recyclerView.context

            if (context != null) {
                // draw red background
                if (deleteIcon == null) {
                    deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete)
                }
                val intrinsicWidth = deleteIcon!!.intrinsicWidth
                val intrinsicHeight = deleteIcon!!.intrinsicHeight

                if(backgroundColor == null) {
                    backgroundColor = ContextCompat.getColor(context, R.color.md_red500)
                }

                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom - itemView.top

                background.color = backgroundColor!!
                // dX is negative during a left swipe, so the strip runs from the shifted edge to
                // the right edge; at dX = -120 it is 120 px wide. During a drag dX is 0 and the
                // strip has no width.
                background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                background.draw(c)
                // calculate position of delete icon
                val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                val deleteIconLeft = itemView.right - (itemHeight - intrinsicHeight) / 2 - intrinsicWidth
                val deleteIconRight = itemView.right - (itemHeight - intrinsicHeight) / 2
                val deleteIconBottom = deleteIconTop + intrinsicHeight

                // draw the delete icon
                deleteIcon?.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom)
                deleteIcon?.draw(c)
            }
            // The superclass draws the translated row on top of the background and icon drawn
            // above.
            super.onChildDraw(c, recyclerView, viewHolder, dX,
                    dY, actionState, isCurrentlyActive)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The row is removed locally before the presenter deletes it, and the rule and its
            // position are kept for the snackbar's undo.
            val swipedPosition = viewHolder.adapterPosition
            val swipedObject = listAdapter.ruleList.removeAt(swipedPosition)
            listAdapter.notifyItemRemoved(swipedPosition)
            presenter.deleteRule(swipedObject)
            showRuleRemoved(swipedObject, swipedPosition)
        }
    }

    /**
     * The getter always reads from the presenter, so the initial value is never returned; the
     * setter saves through the presenter before updating the field.
     */
    private var defaultRule: String = "proxy"
        get() = presenter.getDefaultRuleTag()
        set(value) {
            presenter.saveDefaultRuleTag(value)
            field = value
        }

    /**
     * Same pattern as defaultRule, backed by the presenter's domain strategy.
     */
    private var domainStrategy: String = "IPIfNonMatch"
        get() = presenter.getDomainStrategy()
        set(value) {
            presenter.saveDomainStrategy(value)
            field = value
        }

    private val listAdapter: RuleListAdapter by lazy {
        RuleListAdapter(ArrayList<Rule>(0), itemListener)
    }

    private class ViewHolder constructor(val view: View): RecyclerView.ViewHolder(view) {
        fun setRule(rule: Rule) {
            view.findViewById<TextView>(R.id.item_title).text = rule.name
            view.findViewById<TextView>(R.id.item_tag).text = rule.outboundTag.toUpperCase()
            // The summary is the match-count label followed by the size of the rule's list.
            view.findViewById<TextView>(R.id.item_summary).text = view.context.getString(R.string.routing_rule_match_count) + " " + rule.list.size
        }
    }

    private inner class RuleListAdapter(ruleList: List<Rule>,
                                        private val itemListener: RuleItemListener)
        : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Replacing the list refreshes everything; in-place edits must notify for themselves, as
         * onMove, onSwiped and undo do.
         */
        var ruleList: MutableList<Rule> = ruleList.toMutableList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_rule_match_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val rule = ruleList[position]
            holder.setRule(rule)
            // The listener is set again on every bind, so it always holds the rule currently shown
            // in that row.
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    itemListener.onRuleClick(rule)
                }
            })
        }

        override fun getItemCount(): Int = ruleList.size
    }

    interface RuleItemListener {
        fun onRuleClick(clickedRule: Rule)
    }
}
