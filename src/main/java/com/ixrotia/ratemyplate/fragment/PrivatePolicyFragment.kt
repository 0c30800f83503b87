/*
 * Shows the bundled privacy_policy.html through TermsAndConditions, which loads whatever asset
 * page names and resets the profile title on close.
 */
package com.ixrotia.ratemyplate.fragment

import android.support.v4.app.FragmentActivity

class PrivatePolicyFragment : TermsAndConditions() {
    override val page = "privacy_policy.html"

    companion object {
        fun show(activity: FragmentActivity, title: String) {
            PrivatePolicyFragment().push(activity, title, "")
        }
    }
}
