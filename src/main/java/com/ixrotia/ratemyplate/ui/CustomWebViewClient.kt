/*
 * Its URL override only defers to the base WebViewClient, whose default lets the WebView load the
 * link itself.
 */
package com.ixrotia.ratemyplate.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebViewClient: WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }
}
