/*
 * Hosts the sign-in and registration screens: onCreate hides the toolbar, routes the on-screen
 * back button through onBackPressed and shows RegistrationFragment. Back presses go first to the
 * fragment tagged BaseFragment.CURRENT_FRAGMENT_TAG, and only when it declines does the activity
 * hide the toolbar and run the default back handling.
 */
package com.ixrotia.ratemyplate.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.fragment.BaseFragment
import com.ixrotia.ratemyplate.fragment.RegistrationFragment
import com.ixrotia.ratemyplate.ui.CustomFontTextView

class AccountActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        setToolBar("", View.GONE)

        findViewById<ImageButton>(R.id.back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        RegistrationFragment.show(this)
    }

    /**
     * visibility takes a View constant such as View.GONE or View.VISIBLE, and the title is set
     * even when the toolbar is hidden.
     */
    fun setToolBar(title: String, visibility: Int){
        findViewById<CustomFontTextView>(R.id.toolbar_title).text = title
        findViewById<Toolbar>(R.id.toolbar).visibility = visibility
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(BaseFragment.CURRENT_FRAGMENT_TAG)
        if (fragment == null || fragment !is BaseFragment) {
            super.onBackPressed()
            return
        }
        // A true result means the fragment handled the press, so nothing else happens.
        if (!fragment.onBackPressed()) {
            setToolBar("", View.GONE)
            super.onBackPressed()
            return
        }
    }
}
