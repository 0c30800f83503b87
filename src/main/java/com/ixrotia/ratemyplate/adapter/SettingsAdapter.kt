/*
 * Shows a list of ProfileSettings as inflated settings rows and turns a tap on a row into an
 * action. onBindViewHolder fills the row title and registers a click callback on the holder, and
 * that callback maps the position index to a screen, a support email or a dialog. The order of the
 * settings list must therefore match the order of the when branches.
 */
package com.ixrotia.ratemyplate.adapter

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.fragment.AboutFragment
import com.ixrotia.ratemyplate.fragment.ModerationFragment
import com.ixrotia.ratemyplate.fragment.PrivatePolicyFragment
import com.ixrotia.ratemyplate.fragment.ResetPasswordFragment
import com.ixrotia.ratemyplate.fragment.TermsAndConditions
import com.ixrotia.ratemyplate.model.ProfileSettings
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util
import com.ixrotia.ratemyplate.viewholder.SettingsViewHolder

class SettingsAdapter(private val activity: FragmentActivity, private val profileSettings: List<ProfileSettings>) : RecyclerView.Adapter<SettingsViewHolder>(){
    /**
     * Inflates with attachToRoot set to false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_settings, parent, false)
        return SettingsViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {

        val profileSetting = profileSettings[position]
        holder.title.text = profileSetting.title
        // A new listener object is built on every bind and captures this adapter's activity.
        holder.setOnViewClickListener(object : SettingsViewHolder.OnViewClickListener{
            override fun onViewClick(view: View, settings: ProfileSettings?, position: Int) {
                // The branch reads the callback's own position argument, which shadows the bound
                // position; any position above 6 matches no branch, so with eight settings the
                // last row does nothing when tapped.
                when (position) {
                    0 -> AboutFragment.show(activity)
                    1 -> Util.sendEmail(activity, activity.getString(R.string.rate_my_plate_support_email))
                    2 -> PrivatePolicyFragment.show(activity, activity.getString(R.string.privacy))
                    3 -> TermsAndConditions.show(activity, activity.getString(R.string.terms_and_conditions))
                    4 -> ResetPasswordFragment.show(activity)
                    5 -> ModerationFragment.show(activity)
                    // Passes the logout_account string to RMPDialog.defaultConditionDialog.
                    6 -> RMPDialog.defaultConditionDialog(activity, activity.getString(R.string.logout_account))
                }
            }

        },profileSetting, position)
    }

    /**
     * The row count comes straight from the list, so every entry gets a row even when no action
     * index matches it.
     */
    override fun getItemCount(): Int {
        return profileSettings.size
    }

}
