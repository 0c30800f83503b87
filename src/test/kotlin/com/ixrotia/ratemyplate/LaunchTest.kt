/*
 * Checks where the splash screen leads for each stored Preference state and how the welcome pager
 * behaves. routeFromSplash builds SplashScreenActivity, advances the paused main looper past the
 * splash delay and returns the class name of the activity it started. The tests set
 * Preference.token or Preference.isFirstLoad before calling it, and leave the rest of Preference
 * as the base class provides it.
 */
package com.ixrotia.ratemyplate

import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.activity.SplashScreenActivity
import com.ixrotia.ratemyplate.activity.WelcomeActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.RegistrationFragment
import com.ixrotia.ratemyplate.ui.CustomFontButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTest() {

    private fun routeFromSplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // After 900 ms nothing may have started yet; a further 200 ms (1100 ms in all) must both
        // finish the splash and start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull("the splash waits about a second", nextStarted(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(splash.isFinishing)
        // Null when the splash started nothing.
        return nextStarted(splash)?.component?.className
    }

    @Test
    fun freshInstallOpensWelcome() {
        assertEquals(WelcomeActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun storedTokenOpensMain() {
        Preference.token = "some-token"
        assertEquals(MainActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun returningUserWithoutTokenOpensRegistration() {
        // Without a first load and without a token, the splash must route to AccountActivity,
        // which is then expected to open on RegistrationFragment.
        Preference.isFirstLoad = false
        assertEquals(AccountActivity::class.java.name, routeFromSplash())
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertTrue(current(account) is RegistrationFragment)
    }

    @Test
    fun welcomeSlidesDotsFollowAndFinishOpensAccount() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val pager = welcome.view<ViewPager>(R.id.view_pager)
        val dots = welcome.view<LinearLayout>(R.id.dots_layout)
        assertEquals(3, pager.adapter!!.count)

        // Indices of the dots whose drawable was created from paginationactive; exactly one is
        // expected, and it must match the pager's current page.
        fun activeDot() = (0 until dots.childCount).filter {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.paginationactive
        }
        assertEquals(3, dots.childCount)
        assertEquals(listOf(0), activeDot())
        pager.currentItem = 1
        assertEquals(listOf(1), activeDot())
        pager.currentItem = 2
        // The dot for the last page is only checked after the main looper has run its pending
        // tasks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), activeDot())

        // Finish must clear isFirstLoad, start AccountActivity and close the welcome screen, all
        // three asserted below.
        welcome.view<CustomFontButton>(R.id.finish).performClick()
        assertFalse(Preference.isFirstLoad)
        assertEquals(AccountActivity::class.java.name, nextStarted(welcome)!!.component!!.className)
        assertTrue(welcome.isFinishing)
    }
}
