/*
 * Loads a bundled HTML file from the app's assets into a WebView, with a CustomWebViewClient
 * attached. The file name comes from the overridable page property, so a subclass such as
 * PrivatePolicyFragment shows another file with the same screen. When the view is destroyed inside
 * a MainActivity, the toolbar is reset.
 */
package com.ixrotia.ratemyplate.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.ui.CustomWebViewClient

/**
 * A local page shown over the current screen.
 */
open class TermsAndConditions : BaseFragment() {
    protected open val page = "terms_and_conditions.html"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web_page, container, false)
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.webViewClient = CustomWebViewClient()
        webView.loadUrl("file:///android_asset/$page")
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // In MainActivity these pages open from the profile, whose title comes back when they close.
        if (activity is MainActivity) (activity as MainActivity).setToolBar(R.string.nav_profile, View.VISIBLE)
    }

    companion object {
        fun show(activity: FragmentActivity, title: String) {
            TermsAndConditions().push(activity, title, "")
        }
    }
}
