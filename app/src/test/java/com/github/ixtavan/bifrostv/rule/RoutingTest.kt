/*
 * Robolectric tests of the rules screen and the rule editor that drive the real views and check
 * results by reading rules back from the app's rule repository. The list tests start from the main
 * activity through the MainTestBase helpers. They act on views, menus or the fragment's private
 * ItemTouchHelper callback, then compare stored() with what the list shows. The drag test also
 * starts the proxy service with a custom-route profile and reads the core's config, so rule order
 * must reach both the store and the running core. Editor tests build RuleActivity directly, with
 * an optional serialized rule extra.
 */
package com.github.ixtavan.bifrostv.rule

import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.TextView
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.MatchItem
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.source.RuleDataSource
import com.github.ixtavan.bifrostv.main.MainTestBase
import com.github.ixtavan.bifrostv.main.routing.RoutingFragment
import com.github.ixtavan.bifrostv.service.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class RoutingTest : MainTestBase() {

    /**
     * The same repository the app uses, so rules seeded with saveRule are what the screens load,
     * and stored() sees what the screens saved.
     */
    private val rules = Injection.provideRuleRepository(app)

    /**
     * Returns whatever the callback assigned before getRules returned; if the data is not
     * available, or the callback comes later, the empty default list is returned instead.
     */
    private fun stored(): List<Rule> {
        var result = listOf<Rule>()
        rules.getRules(object : RuleDataSource.LoadRulesCallback {
            override fun onRulesLoaded(rules: List<Rule>) { result = rules }
            override fun onDataNotAvailable() {}
        })
        return result
    }

    /**
     * Launches the main activity, switches the drawer to the rules entry and returns the
     * RoutingFragment then on screen.
     */
    private fun openRouting(): RoutingFragment {
        launch()
        openDrawerItem(R.id.nav_rules)
        return screen()
    }

    /**
     * Reads the private field ruleItemTouchCallback by reflection so tests can call onMove and
     * onSwiped directly instead of faking touch gestures; it is used on both RoutingFragment and
     * the editor's fragment, so both must keep a field of that exact name.
     */
    private fun touchCallback(fragment: Fragment) = fragment.javaClass.getDeclaredField("ruleItemTouchCallback")
            .apply { isAccessible = true }.get(fragment) as ItemTouchHelper.Callback

    /**
     * Clicks the action button of the Snackbar now shown (the undo) and runs the main-thread work
     * it posts.
     */
    private fun clickSnackbarAction() {
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        TestSupport.idle()
    }

    @Test
    fun listShowsRulesAndOpensTheEditor() {
        openRouting()
        // With nothing stored, the empty-state view must be visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_rules).visibility)
        activity.findViewById<View>(R.id.fab_add).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(RuleActivity::class.java.name, add.component!!.className)

        // The rule is saved behind the fragment's back, so presenter.loadRules is called by hand
        // to refresh the list.
        rules.saveRule(Rule(idx = 0, name = "r", matchList = """[{"type":0,"content":"1.1.1.1"}]"""))
        screen<RoutingFragment>().presenter.loadRules()
        // single() also asserts that exactly one row is shown.
        val row = rows(R.id.rule_list).single()
        assertEquals("r", row.text(R.id.item_title))
        row.performClick()
        // A row click passes the whole rule to the editor as the serializable "rule" extra.
        assertEquals("r", (shadowOf(activity).nextStartedActivity.getSerializableExtra("rule") as Rule).name)
    }

    @Test
    fun swipeDeletesWithUndoAndDragReorders() {
        rules.saveRule(Rule(idx = 0, name = "a", matchList = """[{"type":0,"content":"1.1.1.1"}]"""))
        rules.saveRule(Rule(idx = 1, name = "b", matchList = """[{"type":0,"content":"2.2.2.2"}]"""))
        rules.saveRule(Rule(idx = 2, name = "c", matchList = """[{"type":0,"content":"3.3.3.3"}]"""))
        val fragment = openRouting()
        val recycler = activity.findViewById<RecyclerView>(R.id.rule_list)
        // The returned rows are unused; the call comes before findViewHolderForAdapterPosition,
        // which gives null for a position with no bound holder.
        rows(R.id.rule_list)
        // Dragging row 0 onto position 2 moves "a" to the end, so a, b, c becomes b, c, a both in
        // the store and on screen.
        touchCallback(fragment).onMove(recycler, recycler.findViewHolderForAdapterPosition(0)!!,
                recycler.findViewHolderForAdapterPosition(2)!!)
        assertEquals(listOf("b", "c", "a"), stored().map { it.name })
        assertEquals(listOf("b", "c", "a"), rows(R.id.rule_list).map { it.text(R.id.item_title) })
        // ROUTE_TYPE_CUSTOM puts the stored rules into the core config.
        service.start(saveProfile(Profile(name = "custom", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "127.0.0.1",
                port = "8388", ssPassword = "pw", routeType = Profile.ROUTE_TYPE_CUSTOM)), emptyMap<String, String>())
        waitForState(2)
        val config = runningConfig()
        assertTrue(config.indexOf("\"2.2.2.2\"") in 0 until config.indexOf("\"1.1.1.1\""))

        rows(R.id.rule_list)
        // Swiping the first row, now "b", deletes it and leaves c, a.
        touchCallback(fragment).onSwiped(recycler.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        TestSupport.idle()
        assertEquals(listOf("c", "a"), stored().map { it.name })
        clickSnackbarAction()
        // Undo brings "b" back; the names are sorted because only its presence is checked, not its
        // position.
        assertEquals(listOf("a", "b", "c"), stored().map { it.name }.sorted())
    }

    @Test
    fun domainStrategyAndDefaultRuleAreKept() {
        openRouting()
        // Selecting is enough to save: position 2 must be stored as "IPOnDemand" and position 1 of
        // the default rule as "direct", with no save step.
        activity.findViewById<AppCompatSpinner>(R.id.domain_strategy).setSelection(2)
        activity.findViewById<AppCompatSpinner>(R.id.default_rule).setSelection(1)
        TestSupport.idle()
        assertEquals("IPOnDemand", rules.getDomainStrategy())
        assertEquals("direct", rules.getDefaultTag())

        // Leaving the screen and coming back rebuilds it, so the spinner positions must be
        // restored from the repository.
        openDrawerItem(R.id.nav_profiles)
        openDrawerItem(R.id.nav_rules)
        assertEquals(2, activity.findViewById<AppCompatSpinner>(R.id.domain_strategy).selectedItemPosition)
        assertEquals(1, activity.findViewById<AppCompatSpinner>(R.id.default_rule).selectedItemPosition)
    }

    @Test
    fun menuAddsBypassLanImportsGfwListAndOpensHelp() {
        openRouting()
        clickMenu(R.id.action_add_bypass_lan)
        // Bypass LAN adds one rule holding a single match item of type 2 with content "private",
        // routed direct.
        assertEquals(listOf(MatchItem(2, "private")), stored().single().list)
        assertEquals("direct", stored().single().outboundTag)

        clickMenu(R.id.action_add_gfw_list)
        // The GFW list import adds two more rules, three in all, and the list must show every one.
        assertEquals(3, stored().size)
        assertEquals(3, rows(R.id.rule_list).size)

        clickMenu(R.id.action_help)
        // The help dialog's neutral button must start a view intent for the routing documentation
        // page.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://www.v2ray.com/chapter_02/03_routing.html", shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * The editor built by openEditor; each editor test sets it before use.
     */
    private lateinit var editor: RuleActivity

    /**
     * Runs RuleActivity through its whole startup; a null rule leaves out the extra, so the editor
     * starts an empty new rule.
     */
    private fun openEditor(rule: Rule? = null) {
        val intent = Intent(app, RuleActivity::class.java)
        if (rule != null) intent.putExtra("rule", rule)
        editor = Robolectric.buildActivity(RuleActivity::class.java, intent).setup().get()
        TestSupport.idle()
    }

    /**
     * The newest dialog Robolectric has seen, whichever screen opened it.
     */
    private fun editorDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Adds one match entry through the add dialog: type is the spinner position and content the
     * typed text; it then waits until the progress bar is gone, so the add has finished before the
     * next step.
     */
    private fun addEntries(type: Int, content: String) {
        editor.findViewById<View>(R.id.fab_add).performClick()
        val dialog = editorDialog()
        dialog.findViewById<AppCompatSpinner>(R.id.spinner)!!.setSelection(type)
        dialog.findViewById<TextInputEditText>(R.id.input_content)!!.setText(content)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { editor.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    /**
     * Text of the Snackbar now shown in the editor, or null when none is showing.
     */
    private fun editorSnackbar() = editor.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    @Test
    fun editorSetsRuleInfoAndRefusesABadPort() {
        openEditor()
        editor.findViewById<View>(R.id.rule_info).performClick()
        var dialog = editorDialog()
        dialog.findViewById<TextInputEditText>(R.id.dialog_rule_name)!!.setText("mine")
        // 70000 is above the largest port, 65535, so the info dialog is refused with the
        // input-error Snackbar.
        dialog.findViewById<TextInputEditText>(R.id.dialog_rule_port)!!.setText("70000")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(app.getString(R.string.message_rule_info_input_error), editorSnackbar())

        editor.findViewById<View>(R.id.rule_info).performClick()
        dialog = editorDialog()
        dialog.findViewById<TextInputEditText>(R.id.dialog_rule_name)!!.setText("mine")
        // Outbound tag position 2 and network position 1 must show as "block" and "tcp"; the port
        // field accepts a comma list that includes a range.
        dialog.findViewById<AppCompatSpinner>(R.id.dialog_rule_outbound_tag)!!.setSelection(2)
        dialog.findViewById<AppCompatSpinner>(R.id.dialog_rule_network)!!.setSelection(1)
        dialog.findViewById<TextInputEditText>(R.id.dialog_rule_port)!!.setText("53,1000-2000")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf("mine", "block", "tcp", "53,1000-2000"), listOf(R.id.rule_name, R.id.rule_outbound_tag,
                R.id.rule_network, R.id.rule_port).map { editor.findViewById<TextView>(it).text.toString() })

        // The rule has info but no match entries, so saving is refused with the recheck message
        // and nothing is stored.
        shadowOf(editor).clickMenuItem(R.id.action_save)
        TestSupport.idle()
        assertEquals(app.getString(R.string.message_recheck_rule), editorSnackbar())
        assertEquals(0, stored().size)
    }

    @Test
    fun editorAddsEntriesOfEachTypeRefusesBadOnesAndSaves() {
        openEditor()
        // The list index is the entry type, so the loop adds one entry of each type from 0 to 7
        // with content that suits it.
        val entries = listOf("8.8.8.8", "10.0.0.0/8", "cn", "google", "example.com", "^ads\\.", "cn", "www.example.com")
        entries.forEachIndexed { type, content ->
            addEntries(type, content)
            // Adding the type-3 entry leaves one more dialog open, which is answered with the
            // negative button; the final stored list shows the entry is kept anyway.
            if (type == 3) clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        }
        // "(" is not a valid regular expression, so the type-5 entry is refused with the
        // match-rule error dialog and never reaches the list.
        addEntries(5, "(")
        assertEquals(app.getString(R.string.message_rule_match_rule_error),
                editorDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        shadowOf(editor).clickMenuItem(R.id.action_save)
        TestSupport.idle()
        // The saved rule holds exactly the eight entries, in the order they were added.
        assertEquals(entries.mapIndexed { type, content -> MatchItem(type, content) }, stored().single().list)
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing)
    }

    @Test
    fun editorRemovesEntriesWithUndoAndDeletesTheRule() {
        rules.saveRule(Rule(idx = 0, name = "r", matchList = """[{"type":0,"content":"1.1.1.1"},{"type":0,"content":"2.2.2.2"}]"""))
        // Passing the stored rule makes the editor edit it instead of starting a new one.
        openEditor(stored().single())
        val fragment = editor.supportFragmentManager.findFragmentById(R.id.frame_content)!!
        val recycler = editor.findViewById<RecyclerView>(R.id.match_list)
        // The recycler is measured and laid out by hand at 480x800 so that holders exist for both
        // entries before the swipes.
        recycler.measure(0, 0); recycler.layout(0, 0, 480, 800)
        touchCallback(fragment).onSwiped(recycler.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        TestSupport.idle()
        editor.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        touchCallback(fragment).onSwiped(recycler.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        shadowOf(editor).clickMenuItem(R.id.action_save)
        TestSupport.idle()
        assertEquals(listOf(MatchItem(0, "1.1.1.1")), stored().single().list)

        openEditor(stored().single())
        // The remove action asks for confirmation, and only the positive button deletes the rule
        // from the store.
        shadowOf(editor).clickMenuItem(R.id.action_remove)
        TestSupport.idle()
        editorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(0, stored().size)
    }
}
