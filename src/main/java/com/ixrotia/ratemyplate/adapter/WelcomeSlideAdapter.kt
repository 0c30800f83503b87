/*
 * Pages through a fixed set of welcome slide layouts in a ViewPager and reports page changes to
 * the host through SlideAdapterInterface. Each page is inflated from its layout resource, and the
 * inflated View is also the page key, so isViewFromObject compares by identity and destroyItem
 * casts it back to View. The slide whose layout equals layouts[2] gets a finish button that clears
 * the first-load flag, opens AccountActivity and closes the host activity. The host must attach
 * viewPagerChangeListener to its pager for onButtonChanged to fire.
 */
package com.ixrotia.ratemyplate.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.ui.CustomFontButton

class WelcomeSlideAdapter(private val activity: FragmentActivity, private val layouts: IntArray, private val listener: SlideAdapterInterface) : PagerAdapter() {
    /**
     * Index of the slide with the finish button; instantiateItem reads layouts[2], so layouts
     * needs at least three entries or that lookup throws.
     */
    private val lastPage = 2

    var viewPagerChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // The last page is judged from the array length, not from lastPage: with five layouts,
        // position 4 is reported as last.
        override fun onPageSelected(position: Int) {
            val isLastPage = position == layouts.size - 1
            listener.onButtonChanged(isLastPage, position)
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return layouts.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(layouts[position], container, false)

        // Compares layout ids, not positions, so any page that reuses the layout id at index 2
        // also gets the finish handler.
        if(layouts[position] == layouts[lastPage]){
            val finish = view.findViewById<CustomFontButton>(R.id.finish)
            finish.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // Preference must already be initialised here, since its setter dereferences
                    // the shared preferences with !!.
                    Preference.isFirstLoad = false
                    activity.startActivity(Intent(activity.applicationContext, AccountActivity::class.java))
                    // Finishing removes the welcome activity, so Back from AccountActivity does
                    // not return to the slides.
                    activity.finish()
                }
            })

        }
        // The page is added to the container by hand, matching the removeView in destroyItem.
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
    }

    private fun setExternalFonts(editText: EditText) {
        editText.typeface = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-Light.ttf")
    }

    private fun setExternalFonts(button: Button) {
        button.typeface = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-SemiBold.ttf")
    }

    /**
     * Callbacks the host implements to react to page changes.
     */
    interface SlideAdapterInterface{
        fun onButtonNextPage(position: Int)
        fun onButtonChanged(isLastPage: Boolean, position: Int)
    }
}
