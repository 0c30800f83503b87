/*
 * Runs the onboarding pager: three slide layouts go into a WelcomeSlideAdapter, whose page
 * callbacks redraw a row of page-indicator dots. The dot row is rebuilt from scratch on each
 * update, with one dot per layout and the current page highlighted.
 */
package com.ixrotia.ratemyplate.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.adapter.WelcomeSlideAdapter

class WelcomeActivity : AppCompatActivity() {

    private val layouts = intArrayOf(
        R.layout.slide_welcome_1,
        R.layout.slide_welcome_2,
        R.layout.slide_welcome_3
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 21 and later the layout extends under the status bar while keeping stable insets.
        if (Build.VERSION.SDK_INT >= 21) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        setContentView(R.layout.activity_welcome)

        setupViewPager()
    }

    private fun setupViewPager(){
        val adapter = WelcomeSlideAdapter(this, layouts, object : WelcomeSlideAdapter.SlideAdapterInterface{
            override fun onButtonChanged(isLastPage: Boolean, position: Int) {
                onAddBottomDots(position)
            }

            override fun onButtonNextPage(position: Int) {

            }
        })
        findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(adapter.viewPagerChangeListener)

        // Draws the dots for the first page before any page callback arrives.
        onAddBottomDots(0)
    }

    /**
     * With currentPage 1 and three layouts, dots 0 and 2 get the passive drawable and dot 1 gets
     * the active one. A currentPage outside 0 until layouts.size leaves every dot passive.
     */
    private fun onAddBottomDots(currentPage: Int) {
        val dots = arrayOfNulls<ImageView>(layouts.size)

        findViewById<LinearLayout>(R.id.dots_layout).removeAllViews()
        // One LayoutParams object is shared by every dot, and its 10-pixel side margins space the
        // dots apart.
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(10, 0, 10, 0)
        for (i in dots.indices) {
            dots[i] = ImageView(this)
            if (currentPage == i) {
                dots[i]!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.paginationactive))
            } else {
                dots[i]!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.paginationpassive))
            }
            dots[i]!!.layoutParams = layoutParams
            findViewById<LinearLayout>(R.id.dots_layout).addView(dots[i])
        }
    }

    private fun onStartMainActivity(){
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
