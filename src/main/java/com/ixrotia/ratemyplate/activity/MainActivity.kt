/*
 * Main screen after login, where a bottom navigation bar swaps fragments in one container and the
 * My Plate tab is backed by a network fetch. getMyPlates shows a blocking progress dialog,
 * requests the plates, stores the two lists in RMPManager, clears the back stack and shows either
 * the list or an empty-state fragment. An unauthenticated error clears preferences and returns to
 * AccountActivity. Fragments drive the toolbar through the public methods here, and the filter
 * button is forwarded to whatever UpdateDataInterface is held in mListener.
 */
package com.ixrotia.ratemyplate.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.BaseFragment
import com.ixrotia.ratemyplate.fragment.HistoryFragment
import com.ixrotia.ratemyplate.fragment.MyPlateEmptyFragment
import com.ixrotia.ratemyplate.fragment.MyPlateFragment
import com.ixrotia.ratemyplate.fragment.ProfileFragment
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.RMPManager

class MainActivity : AppCompatActivity() {

    /**
     * Reassigned on every getMyPlates call and dismissed in both network callbacks, so it must be
     * shown before the request is enqueued.
     */
    private lateinit var progressDialog: ProgressDialog

    /**
     * Returning true marks the tapped item as selected, while false for an unknown id leaves the
     * selection unchanged. Every tab except My Plate empties the back stack before showing its
     * fragment; My Plate does that itself, and only after a successful fetch.
     */
    private val mOnNavigationItemSelectedListener = object :  BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_my_plate -> {
                    // Each tap re-fetches, so coming back to this tab shows a progress dialog and
                    // fresh data.
                    getMyPlates()
                    return true
                }
                R.id.navigation_search -> {
                    removeAllStacks()
                    val message = getString(R.string.press_search)
                    MyPlateEmptyFragment.show(this@MainActivity, message)
                    return true
                }
                R.id.navigation_profile -> {
                    removeAllStacks()
                    ProfileFragment.show(this@MainActivity)
                    return true
                }
                R.id.navigation_history -> {
                    removeAllStacks()
                    HistoryFragment.show(this@MainActivity)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Set from outside this activity; while it is null the filter button does nothing.
     */
    var mListener: UpdateDataInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Preferences are initialised before the first request and before any clearPreference
        // call.
        Preference.initPreference(this)

        getMyPlates()

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<ImageButton>(R.id.back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<ImageButton>(R.id.filter_plates).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                mListener?.onShowFilterLayout()
            }
        })
    }

    /**
     * Contract for the active content: the toolbar filter button triggers onShowFilterLayout, and
     * onUpdate receives a filter string.
     */
    interface UpdateDataInterface{
        fun onUpdate(filter: String)
        fun onShowFilterLayout()
    }

    /**
     * Hides the up arrow once the back stack is empty, then copies toolbarTitle and
     * toolbarSubtitle from the current tagged BaseFragment. If there is no such fragment, the
     * toolbar text stays as it was.
     */
    fun refreshToolbarState() {
        if (supportFragmentManager.backStackEntryCount == 0 && supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        val fragment = supportFragmentManager.findFragmentByTag(BaseFragment.CURRENT_FRAGMENT_TAG)
        if (fragment == null || fragment !is BaseFragment ){
            return
        }
        setToolbarTitle(fragment.toolbarTitle!!)

        setToolbarSubtitle(fragment.toolbarSubtitle!!)
    }

    fun setToolBar(title: Int, visibility: Int){
        findViewById<Toolbar>(R.id.toolbar).visibility = visibility
        findViewById<CustomFontTextView>(R.id.toolbar_title).setText(getString(title))
    }

    private fun setToolbarTitle(title: String) {
        findViewById<CustomFontTextView>(R.id.toolbar_title).text = title
    }

    private fun setToolbarSubtitle(subtitle: String) {
        if (supportActionBar != null) {
            supportActionBar!!.subtitle = subtitle
        }
    }

    /**
     * Each popBackStack call queues one pop, so one call per counted entry empties the stack; with
     * three entries, three pops are queued.
     */
    private fun removeAllStacks() {
        val count = supportFragmentManager.backStackEntryCount
        for (i in 0 until count) {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(BaseFragment.CURRENT_FRAGMENT_TAG)
        if (fragment == null || fragment !is BaseFragment) {
            super.onBackPressed()
            return
        }

        // When exactly one entry remains, this press pops it and the root screen has nothing to go
        // back to, so the back button is hidden first.
        if (!fragment.onBackPressed()) {
            if(supportFragmentManager.backStackEntryCount == 1){
                findViewById<ImageButton>(R.id.back).visibility = View.GONE
            }

            super.onBackPressed()
            return
        }
    }

    /**
     * true puts the toolbar into filter mode, with the close icon, the filter title in place of
     * the normal title and the filter background. false restores the edit icon, the normal title
     * and a transparent background.
     */
    fun setToolbarFilter(showFilterLayout: Boolean){
        if(showFilterLayout){
            findViewById<ImageButton>(R.id.filter_plates).setImageResource(R.drawable.closeicon)
            findViewById<CustomFontTextView>(R.id.toolbar_title).visibility = View.GONE
            findViewById<CustomFontTextView>(R.id.filter_title).visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.toolbar).background = ContextCompat.getDrawable(this, R.color.filter_toolbar_bg)
        }else{
            findViewById<ImageButton>(R.id.filter_plates).setImageResource(R.drawable.editicon)
            findViewById<CustomFontTextView>(R.id.toolbar_title).visibility = View.VISIBLE
            findViewById<CustomFontTextView>(R.id.filter_title).visibility = View.GONE
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Clears stored preferences and finishes this activity, so pressing back on the login screen
     * does not return here.
     */
    fun startLoginActivity(){
        Preference.clearPreference()
        startActivity(Intent(this, AccountActivity::class.java))
        finish()
    }

    private fun getMyPlates() {
        progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), "", true)

        val service = APIClient.getClient(this).create(APIInterface::class.java)

        // The five dotted path strings are passed unchanged to APIInterface.getMyPlates.
        val myPlate = service.getMyPlates(
            "plate_number.comments.comment_attachments",
            "plate_number.ratings",
            "plate_number.alerts",
            "plate_number.comments.user",
            "plate_number.comments.moderate_comment")
        myPlate.enqueue(object : Callback<MyPlate> {
            override fun onResponse(call: Call<MyPlate>, response: Response<MyPlate>) {
                progressDialog.dismiss()
                // Any code other than 200, including other 2xx codes, takes this branch. Only a
                // message equal to R.string.unauthenticated sends the user to login. Other errors,
                // and bodies that are empty or not JSON, just close the dialog.
                if(response.code() != Constant.OK_CODE){
                    val message = ErrorMessage.from(response.errorBody())
                    if(message?.message == getString(R.string.unauthenticated)){
                        startLoginActivity()
                    }
                }
                else{
                    // Both lists go into RMPManager before any fragment is shown, and both are
                    // null when the body is null.
                    val plate = response.body()
                    RMPManager.family = plate?.closeOne
                    RMPManager.others = plate?.others
                    removeAllStacks()
                    // The empty state needs both lists to be non-null and empty. With closeOne
                    // empty and others null, the second check is null == true, which is false, so
                    // MyPlateFragment is shown.
                    if(plate?.closeOne?.isEmpty() == true && plate?.others?.isEmpty() == true){
                        MyPlateEmptyFragment.show(this@MainActivity, getString(R.string.my_plate_mes_1))
                    }else{
                        MyPlateFragment.show(this@MainActivity)
                    }
                }
            }

            // Network and conversion failures keep the current screen and show a generic error
            // dialog.
            override fun onFailure(call: Call<MyPlate>, t: Throwable) {
                progressDialog.dismiss()
                RMPDialog.defaultDialog(this@MainActivity, getString(R.string.error_mes))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without rememberMe, stored preferences are wiped here, but not when the activity is
        // only re-created for a configuration change such as a rotation.
        if(!Preference.rememberMe && !isChangingConfigurations)
            Preference.clearPreference()

    }
}
