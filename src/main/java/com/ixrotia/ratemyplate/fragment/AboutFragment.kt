/*
 * Shows the about screen inside MainActivity. Creating the view sets the toolbar title, and
 * tapping the email text passes a resource string to Util.sendEmail; destroying the view sets the
 * nav_profile title back. The companion show pushes a new instance with an empty subtitle.
 */
package com.ixrotia.ratemyplate.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.util.Util

class AboutFragment : BaseFragment() {
    
    private lateinit var mainActivity: MainActivity
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about_app, container, false)
        mainActivity = activity as MainActivity
        mainActivity.setToolBar(R.string.about_app, View.VISIBLE)
    
        view.findViewById<CustomFontTextView>(R.id.info_email).setOnClickListener {
            Util.sendEmail(
                mainActivity,
                mainActivity.getString(R.string.about_the_app_message_3)
            )
        }
        
        return view
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // push adds this fragment over the one below instead of replacing it, so that fragment
        // keeps its view and does not set its own title again when this one is popped.
        mainActivity.setToolBar(R.string.nav_profile, View.VISIBLE)
    }
    
    companion object {
        fun show(activity: FragmentActivity){
            val fragment = AboutFragment()
            fragment.push(activity, activity.getString(R.string.about_app), "")
        }
    }
}
