/*
 * Fills the new-plate layout from the plate number kept in RMPManager with a review count of zero.
 * Its two buttons push RatePlateFragment and AddPlateFragment onto the same MainActivity. Nothing
 * is fetched here, so the shown number is whatever RMPManager holds when the view is created.
 */
package com.ixrotia.ratemyplate.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import unnamed.RMPManager

/**
 * A searched plate that nobody has rated yet (RMPManager.searchPlateNumber), offering to rate or
 * watch it.
 */
class SearchPlateFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_plate_details, container, false)
        // The host must be a MainActivity or the cast throws. It is captured so that both click
        // listeners push onto it.
        val mainActivity = activity as MainActivity
        view.findViewById<CustomFontTextView>(R.id.plate_number_tv).text = RMPManager.searchPlateNumber
        // The count is always zero, followed by the reviews string, e.g. "0 " plus that word.
        view.findViewById<CustomFontTextView>(R.id.reviews_count).text = "0 " + getString(R.string.reviews)
        view.findViewById<ImageButton>(R.id.rate_btn).setOnClickListener { RatePlateFragment.show(mainActivity) }
        view.findViewById<ImageButton>(R.id.watch_btn).setOnClickListener { AddPlateFragment.show(mainActivity) }
        return view
    }

    companion object {
        fun show(activity: FragmentActivity) {
            // The toolbar title comes from the plate_display string.
            SearchPlateFragment().push(activity, activity.getString(R.string.plate_display), "")
        }
    }
}
