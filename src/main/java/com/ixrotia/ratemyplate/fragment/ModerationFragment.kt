/*
 * Builds a moderation request form from the profile held in RMPManager, checks that all four text
 * fields are filled in, and then hands a formatted email to Util.sendEmail addressed to the app's
 * mail string. show() pushes a new instance under the moderation title. onCreateView fills in the
 * nickname and contact details, wires the submit button and then opens the request dialog.
 * onDestroy sets the toolbar back to the profile title. When no profile is held, the bare view is
 * returned with no button listener and no dialog.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util

import unnamed.RMPManager

class ModerationFragment : BaseFragment() {
    /**
     * Set in onCreateView and then used by the click handler and by onDestroy.
     */
    private lateinit var mainActivity: MainActivity

    companion object {
        fun show(activity: FragmentActivity) {
            val moderationFragment = ModerationFragment()
            val title = activity.getString(R.string.moderation_request)
            moderationFragment.push(activity, title, "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toolbar is reset to the profile title and left visible as this screen goes away.
        mainActivity.setToolBar(R.string.nav_profile, View.VISIBLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_moderation, container, false)
        mainActivity = activity as MainActivity
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // Returning early leaves the submit button inert, because its listener is attached only
        // after this check.
        if (RMPManager.profile == null) return view

        val profile = RMPManager.profile!!
        // Built once and used twice: shown on screen and placed in the email body. A profile with
        // first name A, last name B and email e gives the two lines "A B" and "e".
        val contactDetails = "${profile.firstName} ${profile.lastName}\n${profile.email}"
        val usernameTv = view.findViewById<CustomFontTextView>(R.id.username_tv)
        usernameTv.text = profile.nickname

        val contactDetailsTv = view.findViewById<CustomFontTextView>(R.id.contact_details_tv)
        contactDetailsTv.text = contactDetails

        view.findViewById<CustomFontButton>(R.id.submit_btn).setOnClickListener {
            val phoneNumber = view.findViewById<CustomFontEditText>(R.id.moderation_pn_et).text.toString()
            val specificReview = view.findViewById<CustomFontEditText>(R.id.moderation_specific_review_et).text.toString()
            val location = view.findViewById<CustomFontEditText>(R.id.moderation_location_et).text.toString()
            val reason = view.findViewById<CustomFontEditText>(R.id.moderation_reason_et).text.toString()
            // Append the name of every empty field to the prompt
            var errorMessage = getString(R.string.val_please_enter_ff)
            if (phoneNumber == "") errorMessage += getString(R.string.val_mod_pn)
            if (specificReview == "") errorMessage += getString(R.string.val_mod_specific_review)
            if (location == "") errorMessage += getString(R.string.val_mod_location)
            if (reason == "") errorMessage += getString(R.string.val_mod_reason)
            // Any missing field makes the text longer than the bare prompt. For example, with only
            // location empty, the message is the prompt plus val_mod_location, so the dialog lists
            // just that field. A field holding only spaces is not "" and passes.
            if (errorMessage != getString(R.string.val_please_enter_ff)) {
                RMPDialog.defaultDialog(mainActivity, errorMessage)
            } else {
                val subject = String.format(getString(R.string.email_subject), profile.nickname)
                // The arguments fill the email_body placeholders in this fixed order: date, time,
                // nickname, contact details, phone, review, location, reason. Reordering them
                // changes the email.
                val body = String.format(getString(R.string.email_body), Util.dateNow, Util.timeNow,
                        profile.nickname, contactDetails, phoneNumber, specificReview, location, reason)
                val to = mainActivity.getString(R.string.rate_my_plate_mail)
                Util.sendEmail(mainActivity, to, body, subject)
            }
        }

        val message = mainActivity.getString(R.string.moderation_message)
        // The dialog opens each time the view is created, not only on the first visit.
        RMPDialog.requestModerationDialog(mainActivity, message)
        return view
    }
}
