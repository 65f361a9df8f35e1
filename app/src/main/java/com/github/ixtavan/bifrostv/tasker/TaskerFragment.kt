/*
 * Acts as the view half of the plugin's edit screen. On resume it asks the presenter to load
 * profiles, and the result comes back through setLoadingIndicator and then either showProfiles or
 * showNoProfiles. The action spinner enables the profile list only for the action that starts a
 * chosen profile. Pressing done checks that a profile is chosen, packs the action and profile id
 * into the host's Locale extras and finishes the activity.
 */
package com.github.ixtavan.bifrostv.tasker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile

/**
 * The plugin's edit screen: the user picks an action the receiver understands and, to start a
 * chosen profile, the profile; done returns the Locale bundle and a blurb to the host app.
 */
class TaskerFragment : Fragment(), TaskerContract.View {

    /**
     * This is lateinit, so it must be assigned before onResume, or start() throws.
     */
    override lateinit var presenter: TaskerContract.Presenter
    private var active = false
    /**
     * Held in the same order as the list rows, so a checked row position indexes straight into it;
     * it stays empty until showProfiles runs.
     */
    private var profiles: List<Profile> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tasker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val actionSpinner = view.findViewById<Spinner>(R.id.action)
        val profileList = view.findViewById<ListView>(R.id.profile_list)
        actionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The spinner position indexes ACTIONS, so the spinner's entries must stay in that
                // order.
                profileList.isEnabled = ACTIONS[position] == "start_selected"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        view.findViewById<Button>(R.id.done).setOnClickListener {
            val action = ACTIONS[actionSpinner.selectedItemPosition]
            // With no row checked, checkedItemPosition is -1 and getOrNull yields null instead of
            // throwing.
            val profile = profiles.getOrNull(profileList.checkedItemPosition)
            if (action == "start_selected" && profile == null) {
                // The no_profile text doubles as the warning that a profile must be picked;
                // showProfiles hides it again.
                view.findViewById<TextView>(R.id.no_profile).visibility = View.VISIBLE
                return@setOnClickListener
            }
            val bundle = Bundle().apply {
                putString("type", action)
                // Actions other than start_selected store 0; profile cannot be null here because
                // the missing case returned above.
                putInt("profile_id", if (action == "start_selected") profile!!.id else 0)
            }
            val label = actionSpinner.selectedItem.toString()
            // For example, the label "Start" and a profile shown as "Home" give "Start: Home";
            // other actions use the label alone.
            val blurb = if (action == "start_selected") "$label: ${profile!!.formattedName}" else label
            activity?.setResult(Activity.RESULT_OK, Intent()
                    .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                    .putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb))
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Profiles reload on every resume, so edits made elsewhere appear when the screen returns.
        presenter.start()
    }

    override fun setLoadingIndicator(active: Boolean) {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun showProfiles(profiles: List<Profile>) {
        this.profiles = profiles
        view?.findViewById<ListView>(R.id.profile_list)?.adapter = ArrayAdapter(requireContext(),
                android.R.layout.simple_list_item_single_choice, profiles.map { it.formattedName })
        view?.findViewById<TextView>(R.id.no_profile)?.visibility = View.GONE
    }

    override fun showNoProfiles() {
        view?.findViewById<TextView>(R.id.no_profile)?.visibility = View.VISIBLE
    }

    override fun setActive(active: Boolean) {
        this.active = active
    }

    /**
     * Reads isAdded rather than the active field, so presenter callbacks arriving after the
     * fragment is detached are dropped.
     */
    override fun isActive(): Boolean = isAdded

    companion object {
        /** The actions ActionReceiver performs, in the order of R.array.tasker_action_list. */
        private val ACTIONS = arrayOf("start_selected", "start_current", "reload", "stop")

        fun newInstance() = TaskerFragment()
    }
}
