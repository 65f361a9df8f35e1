/*
 * Edits one routing rule. The fragment holds a Rule taken from its arguments, or a default one,
 * and shows its name, outbound tag, network and port in a header, with its match items in a
 * RecyclerView. The info dialog writes straight into mRule. The add dialog passes the spinner
 * position and text to the presenter, and results come back through the RuleContract.View
 * overrides. Swipe-to-delete and its undo change the adapter's list and point mRule.list at it.
 * Each of these edit paths sets mRuleModified, which the back-press check reads. Saving and
 * deleting go through the presenter, and interstitial ads are loaded in onCreate and shown after
 * several dialog actions.
 */
package com.github.ixtavan.bifrostv.rule

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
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
import com.github.ixtavan.bifrostv.data.MatchItem
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * 路由规则 Fragment
 *
 * Use the [RuleFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RuleFragment : Fragment(), RuleContract.View {

    companion object {
        /**
         * Bundle key that newInstance writes the Rule under and onCreate reads it back from.
         */
        private const val ARG_PARAM = "rule"

        /**
         * A null rule is allowed: onCreate then keeps its default rule. A non-null Rule must be
         * Serializable, since it is stored with putSerializable.
         */
        fun newInstance(rule: Rule?) = RuleFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_PARAM, rule)
            }
        }
    }

    /**
     * The getter ignores the backing field, so reads always report isAdded, that is, whether the
     * fragment is attached to its activity.
     */
    override var isActive: Boolean = false
        get() = isAdded

    /**
     * Must be assigned from outside before any save, delete, add or back-press action, because
     * each of them calls it and a lateinit read before assignment throws.
     */
    override lateinit var presenter: RuleContract.Presenter
    private lateinit var mRule: Rule
    /**
     * Set by every edit path in this class. onActivityBackPressed reads it to choose between
     * asking the user and finishing at once.
     */
    private var mRuleModified = false
    /**
     * Once the user confirms mixed field names, later additions no longer show the multi-field
     * alert for this fragment instance.
     */
    private var mMultiFieldConfirmed = false

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Created once per fragment instance with an empty list. onViewCreated fills it from the rule.
     */
    private val listAdapter: MatchItemListAdapter by lazy {
        MatchItemListAdapter(emptyList())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Default rule, used when the arguments hold no Rule.
        mRule = Rule(
            name = getString(R.string.rule_info_name_default),
            type = "field"
        )
        mRuleModified = false
        arguments?.let {
            // The argument replaces the default only when it is non-null.
            mRule = (it.getSerializable(ARG_PARAM) as Rule?) ?: mRule
        }
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Each time an interstitial is dismissed, a new one is requested, so showInterstitialAd
        // may find a loaded ad next time.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        loadInterstitialAd()
    }

    /**
     * Inflate the layout for this fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_rule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateRuleInfo dereferences view!!, so it can only run from here on, not in onCreate.
        updateRuleInfo(mRule)

        view.findViewById<LinearLayout>(R.id.rule_info).setOnClickListener {
            showRuleInfoDialog()
        }
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            showAddRuleDialog()
        }
        view.findViewById<RecyclerView>(R.id.match_list).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = listAdapter
        }
        // toMutableList makes a copy. Adapter edits therefore reach the rule only when the list is
        // assigned back to mRule.list, which each edit path does.
        listAdapter.matchItemList = mRule.list.toMutableList()

        // Attaches the left-swipe delete behaviour defined in ruleItemTouchCallback.
        ItemTouchHelper(ruleItemTouchCallback)
            .attachToRecyclerView(view.findViewById(R.id.match_list))
        // The empty placeholder is only checked here. addMatchItems hides it again.
        if (listAdapter.matchItemList.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.no_match_list).visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.rule_actions, menu)
        // For a rule whose id is 0, the first entry of rule_actions is hidden. Which action that
        // is depends on the menu's item order.
        if (mRule.id == 0) {
            menu?.getItem(0)?.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_save -> {
                // Sends the whole mRule. Dialog and swipe edits have already been written into it,
                // so nothing else needs collecting first.
                presenter.saveRule(mRule)
                true
            }
            R.id.action_remove -> {
                showRuleDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets VISIBLE before show() so the bar can appear, and sets GONE after hide() so it stops
     * taking layout space. view!! throws if this is called while the fragment has no view.
     */
    override fun setLoadingIndicator(active: Boolean) {
        if (active) {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility =
                View.VISIBLE
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
        } else {
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
            view!!.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility =
                View.GONE
        }
    }

    /**
     * Builds a new list from the old items plus the new ones and assigns it through the adapter
     * setter, which calls notifyDataSetChanged. mRule.list then shares that same list object, so
     * later swipes and undos change the rule too.
     */
    override fun addMatchItems(matchType: Int, items: List<MatchItem>) {
        view!!.findViewById<LinearLayout>(R.id.no_match_list)?.let {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
        val newMatchItems = ArrayList<MatchItem>(listAdapter.matchItemList)
        newMatchItems.addAll(items)
        listAdapter.matchItemList = newMatchItems
        mRule.list = listAdapter.matchItemList
        mRuleModified = true
        showMessage(getString(R.string.message_rule_match_rule_add))

        // 检测是否包含多个字段不同的规则，再次确认
        var multiField = false
        // The empty string acts as a "not yet set" marker. For items with fieldName "domain",
        // "domain", "ip", the first sets it to "domain", the second matches, and the third
        // differs, so multiField becomes true. An item whose fieldName is empty leaves the marker
        // unset, and the next item becomes the first.
        var firstFieldName = ""
        listAdapter.matchItemList.forEach {
            if (firstFieldName == "") {
                firstFieldName = it.fieldName
            } else if (firstFieldName != it.fieldName) {
                multiField = true
            }
        }
        // Only alerts while the user has not yet confirmed mixed field names. Dismissing with the
        // close button leaves it unconfirmed, so the next addition alerts again.
        if (multiField && !mMultiFieldConfirmed) {
            showMultiFieldNameAlert()
        }
    }

    /**
     * Uses a non-cancelable dialog when a context exists. Otherwise it falls back to a snackbar,
     * which shows only if a view exists.
     */
    override fun showMatchItemError() {
        val message = getString(R.string.message_rule_match_rule_error)
        context?.let {
            AlertDialog.Builder(it)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_error)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_close) { _: DialogInterface, _: Int ->
                    showInterstitialAd()
                }.show()
        } ?: run {
            showMessage(message)
        }
    }

    /**
     * Reports RESULT_OK to the hosting activity's caller before closing.
     */
    override fun showCustomRouting() {
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    override fun showRuleCheckError() {
        showMessage(getString(R.string.message_recheck_rule))
    }

    /**
     * With unsaved changes, it offers three choices. Save calls presenter.saveRule and does not
     * finish here. No discards the changes and finishes. Cancel keeps the screen open. With no
     * changes, or no context, the activity finishes at once.
     */
    fun onActivityBackPressed() {
        if (mRuleModified && context != null) {
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage(R.string.dialog_message_modified_profile_close)
                    .setPositiveButton(R.string.dialog_btn_save) { _: DialogInterface?, _: Int ->
                        presenter.saveRule(mRule)
                    }
                    .setNegativeButton(R.string.dialog_btn_no) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        showInterstitialAd()
                        activity?.finish()
                    }
                    .setNeutralButton(R.string.dialog_btn_cancel) { dialog: DialogInterface, _: Int ->
                        dialog.cancel()
                    }
                    .show()
            }
        } else {
            activity?.finish()
        }
    }

    /**
     * 显示 MatchItem 移除消息
     *
     * @param matchItem 移除的 MatchItem
     * @param position 移除前 MatchItem 的位置
     */
    private fun showMatchItemRemoved(matchItem: MatchItem, position: Int) {
        // The undo action captures the removed item and its old index and inserts it back at that
        // index. It then marks the rule modified and may show an ad.
        view?.let {
            Snackbar.make(it, R.string.message_rule_match_item_removed, Snackbar.LENGTH_LONG)
                .setAction(R.string.message_action_undo) {
                    listAdapter.matchItemList.add(position, matchItem)
                    listAdapter.notifyItemInserted(position)
                    // Keeps mRule.list pointing at the adapter's list after the insert.
                    mRule.list = listAdapter.matchItemList
                    mRuleModified = true
                    showInterstitialAd()
                }.show()
        }
    }

    /**
     * Does nothing while the fragment has no view, because a snackbar needs one to anchor to.
     */
    private fun showMessage(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        view?.let {
            showSnackBar(it, message, duration)
        }
    }

    /**
     * 显示包含多字段时的提示信息
     */
    private fun showMultiFieldNameAlert() {
        // Close leaves mMultiFieldConfirmed false. Confirm sets it, which stops further alerts.
        // More opens an external routing help page in a Custom Tab and changes no state. The
        // dialog cannot be dismissed by tapping outside it.
        context?.let {
            AlertDialog.Builder(it)
                .setCancelable(false)
                .setTitle(R.string.dialog_title_alert)
                .setMessage(R.string.rule_dialog_contain_multi_field)
                .setPositiveButton(R.string.dialog_btn_close) { dialog: DialogInterface?, _: Int ->
                    dialog?.dismiss()
                    showInterstitialAd()
                }
                .setNegativeButton(R.string.rule_dialog_btn_contain_multi_field_confirm) { dialog: DialogInterface, _: Int ->
                    mMultiFieldConfirmed = true
                    dialog.dismiss()
                    showInterstitialAd()
                }
                .setNeutralButton(R.string.dialog_btn_more) { _: DialogInterface?, _: Int ->
                    customTabsIntent.launchUrl(
                        activity,
                        Uri.parse("https://www.v2ray.com/chapter_02/03_routing.html")
                    )
                }.show()
        }
    }

    /**
     * Delete hands mRule to the presenter. What happens after that is up to the presenter.
     */
    private fun showRuleDeleteDialog() {
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(getString(R.string.rule_dialog_delete_rule))
                .setPositiveButton(R.string.dialog_btn_delete) { _: DialogInterface, _: Int ->
                    presenter.deleteRule(mRule)
                }
                .setNegativeButton(R.string.dialog_btn_cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    @SuppressLint("InflateParams")
    private fun showRuleInfoDialog() {
        context?.let {
            // A null parent is passed because the AlertDialog supplies the container through
            // setView.
            val ruleView = layoutInflater.inflate(R.layout.dialog_rule_info, null)

            // 初始化数据
            ruleView.findViewById<TextInputEditText>(R.id.dialog_rule_name).setText(mRule.name)
            ruleView.findViewById<TextInputEditText>(R.id.dialog_rule_port).setText(mRule.port)
            // Stored values become spinner positions through their index in OUTBOUND_TAG_LIST and
            // NETWORK_LIST, and the save handler maps them back through the same lists. The
            // spinners' entries must therefore follow the same order as those lists.
            ruleView.findViewById<AppCompatSpinner>(R.id.dialog_rule_outbound_tag)
                .setSelection(
                    Rule.OUTBOUND_TAG_LIST.indexOf(mRule.outboundTag)
                )
            ruleView.findViewById<AppCompatSpinner>(R.id.dialog_rule_network)
                .setSelection(
                    Rule.NETWORK_LIST.indexOf(mRule.network)
                )

            AlertDialog.Builder(it)
                .setTitle(getString(R.string.rule_info))
                .setView(ruleView)
                .setPositiveButton(R.string.dialog_btn_save) { _: DialogInterface, _: Int ->
                    val name =
                        ruleView.findViewById<TextInputEditText>(R.id.dialog_rule_name).text.toString()
                            .trim()
                    val outboundTag =
                        Rule.OUTBOUND_TAG_LIST[ruleView.findViewById<AppCompatSpinner>(R.id.dialog_rule_outbound_tag).selectedItemPosition]
                    val network =
                        Rule.NETWORK_LIST[ruleView.findViewById<AppCompatSpinner>(R.id.dialog_rule_network).selectedItemPosition]
                    val port =
                        ruleView.findViewById<TextInputEditText>(R.id.dialog_rule_port).text.toString()
                            .trim()

                    // A blank name, or a port that Rule.checkPort rejects, only shows a message.
                    // The dialog still closes, and mRule is left unchanged.
                    if (name.isBlank() || !Rule.checkPort(port)) {
                        showMessage(getString(R.string.message_rule_info_input_error))
                        return@setPositiveButton
                    }

                    // Writes the edited values straight into mRule. They are persisted only when
                    // the user saves.
                    mRule.name = name
                    mRule.outboundTag = outboundTag
                    mRule.network = network
                    mRule.port = port

                    // Refreshes the header so that network and port rows appear or disappear to
                    // match the new values.
                    updateRuleInfo(mRule)
                    mRuleModified = true
                }
                .setNegativeButton(R.string.dialog_btn_cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    @SuppressLint("InflateParams")
    private fun showAddRuleDialog() {
        context?.let {
            val ruleView = layoutInflater.inflate(R.layout.dialog_rule_domain_ip, null)
            // Changes the hint under the input to match the chosen input kind. The same position
            // is what checkMatchContent receives, so these cases must follow the spinner's entry
            // order.
            ruleView.findViewById<AppCompatSpinner>(R.id.spinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Positions outside 0 to 7 leave the previous hint unchanged.
                    when (position) {
                        0 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_ip_address)
                        }
                        1 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_cidr)
                        }
                        2 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_geo_ip)
                        }
                        3 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_domain)
                        }
                        4 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_sub_domain)
                        }
                        5 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_regexp)
                        }
                        6 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_geo_site)
                        }
                        7 -> {
                            ruleView.findViewById<TextView>(R.id.input_description)
                                .text = getString(R.string.rule_dialog_input_desc_full_domain)
                        }
                    }
                }
            }
            AlertDialog.Builder(it)
                .setTitle(getString(R.string.rule_dialog_title_add_domain_ip))
                .setView(ruleView)
                .setPositiveButton(R.string.dialog_btn_add) { _: DialogInterface, _: Int ->
                    val selectedPos =
                        ruleView.findViewById<AppCompatSpinner>(R.id.spinner).selectedItemPosition
                    val selected =
                        ruleView.findViewById<TextInputEditText>(R.id.input_content).text.toString()
                            .trim()
                    // Blank input is ignored without a message. Otherwise the presenter gets the
                    // spinner position and the trimmed text.
                    if (selected.isNotBlank()) {
                        presenter.checkMatchContent(selectedPos, selected)
                    }
                }
                .setNegativeButton(R.string.dialog_btn_cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * 更新路由规则信息
     *
     * @param rule 路由规则
     */
    private fun updateRuleInfo(rule: Rule) {
        // Fills the header from the given rule. It uses view!!, so it must only run while the view
        // exists.
        view!!.findViewById<TextView>(R.id.rule_name).text = rule.name
        view!!.findViewById<TextView>(R.id.rule_outbound_tag).text = rule.outboundTag
        view!!.findViewById<TextView>(R.id.rule_network).text = rule.network
        view!!.findViewById<TextView>(R.id.rule_port).text = rule.port
        // A blank network hides its whole row instead of showing an empty value. The port row
        // below follows the same rule.
        if (rule.network.isBlank()) {
            view!!.findViewById<LinearLayout>(R.id.rule_network_layout).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.rule_network_layout).visibility = View.VISIBLE
        }
        if (rule.port.isBlank()) {
            view!!.findViewById<LinearLayout>(R.id.rule_port_layout).visibility = View.GONE
        } else {
            view!!.findViewById<LinearLayout>(R.id.rule_port_layout).visibility = View.VISIBLE
        }
    }

    /**
     * Built on first use, in the multi-field alert. requireContext throws if the fragment is not
     * attached at that moment.
     */
    private val customTabsIntent: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder()
            .setToolbarColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorPrimary
                )
            ).build()
    }

    /**
     * Holds the drawing resources across frames. The icon and color are looked up on the first
     * draw and then reused.
     */
    private val ruleItemTouchCallback = object : ItemTouchHelper.Callback() {
        private val background: ColorDrawable = ColorDrawable()
        private var deleteIcon: Drawable? = null
        private var backgroundColor: Int? = null

        // Rows can only be swiped left. Drag flags are 0, so rows cannot be reordered, and onMove
        // never moves anything.
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int = makeMovementFlags(0, ItemTouchHelper.LEFT)

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = false

        // Removes the row at its current adapter position and notifies the adapter of that single
        // removal. It then offers undo with the removed item and that same position.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            viewHolder.adapterPosition.let {
                val removedItem = listAdapter.matchItemList.removeAt(it)
                listAdapter.notifyItemRemoved(it)
                mRule.list = listAdapter.matchItemList
                mRuleModified = true
                showMatchItemRemoved(removedItem, it)
            }
        }

        // Paints a red strip from the swipe offset to the row's right edge, then draws a delete
        // icon centered vertically in the strip. For example, with right = 1080 and dX = -200, the
        // strip spans 880 to 1080. With a row height of 120 and a 48×48 icon, the margin is 36, so
        // the icon spans 996 to 1044 horizontally and starts 36 below the row's top.
        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            val itemView = viewHolder.itemView
            val itemHeight = itemView.bottom - itemView.top
            val context = recyclerView.context

            context?.let {
                // 删除图标
                if (deleteIcon == null) {
                    deleteIcon = ContextCompat.getDrawable(it, R.drawable.ic_delete)
                }
                val intrinsicWidth = deleteIcon!!.intrinsicWidth
                val intrinsicHeight = deleteIcon!!.intrinsicHeight

                // 背景
                if (backgroundColor == null) {
                    backgroundColor = ContextCompat.getColor(it, R.color.md_red500)
                }
                // The color is set on each draw, because the same ColorDrawable is reused for
                // every row.
                background.color = backgroundColor!!

                // 背景颜色
                background.setBounds(
                    itemView.right + dX.toInt(), itemView.top,
                    itemView.right, itemView.bottom
                )
                background.draw(c)

                // 图标边距
                val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
                val deleteIconTop = itemView.top + deleteIconMargin
                val deleteIconLeft = itemView.right - deleteIconMargin - intrinsicWidth
                val deleteIconRight = itemView.right - deleteIconMargin
                val deleteIconBottom = deleteIconTop + intrinsicHeight

                // 设置图标边距
                deleteIcon?.setBounds(
                    deleteIconLeft, deleteIconTop,
                    deleteIconRight, deleteIconBottom
                )
                deleteIcon?.draw(c)
            }

            // The base call moves the row by dX after the background and icon are painted, so they
            // show in the gap the row leaves.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    private inner class MatchItemListAdapter(matchItemList: List<MatchItem>) :
        RecyclerView.Adapter<ViewHolder>() {

        /**
         * Assigning a new list triggers a full refresh. In-place edits such as removeAt and add
         * bypass this setter, so their callers notify the adapter themselves.
         */
        var matchItemList: MutableList<MatchItem> = matchItemList.toMutableList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_rule_match_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = matchItemList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = matchItemList[position]
            holder.setMatchItem(item)
        }
    }

    private inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun setMatchItem(item: MatchItem) {
            itemView.findViewById<TextView>(R.id.item_title).text = item.toFormatted()
            // item.type is used as an index into rule_input_type_list, so it must lie within that
            // array's range.
            itemView.findViewById<TextView>(R.id.item_summary).text =
                resources.getStringArray(R.array.rule_input_type_list)[item.type]
            itemView.findViewById<TextView>(R.id.item_summary)
                .setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.md_grey400
                    )
                )
            // Only the field names "domain" and "ip" get a tag color. Any other name keeps the
            // text color the view already has.
            itemView.findViewById<TextView>(R.id.item_tag).text =
                item.fieldName.toUpperCase()
            when (item.fieldName) {
                "domain" -> {
                    itemView.findViewById<TextView>(R.id.item_tag)
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.colorAccent
                            )
                        )
                }
                "ip" -> {
                    itemView.findViewById<TextView>(R.id.item_tag)
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.colorPrimary
                            )
                        )
                }
            }
        }
    }

    /**
     * Skipped when ads are removed. Exceptions from the request are caught and dropped, so a
     * failed load does not interrupt the fragment.
     */
    private fun loadInterstitialAd() {
        if (App.app.isAdsRemoved) return

        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {}

    }

    /**
     * Shows an ad only if one has finished loading. Otherwise nothing happens, and exceptions are
     * dropped as in loadInterstitialAd.
     */
    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) return

        try {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) {}

    }
}
