/*
 * Serves as the shared base for screens shown in the activity's content frame and holds the
 * toolbar title and subtitle each was pushed with. push builds one fragment transaction and
 * chooses between replacing and adding. It optionally records the transaction on the back stack,
 * runs it at once, and then asks MainActivity to refresh its toolbar.
 */
package com.ixrotia.ratemyplate.fragment

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageButton

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity

open class BaseFragment : Fragment() {
    
    companion object {
        var CURRENT_FRAGMENT_TAG = "currentFragmentTag"
    }
    
    
    
    private var mToolbarTitle: String? = null
    
    open var toolbarTitle: String?
        get() = mToolbarTitle
        set(title) {
            mToolbarTitle = title
        }
    var toolbarSubtitle: String? = null
        private set
    
    fun clearPush(activity: FragmentActivity, title: String, subtitle: String){
        push(activity, title, subtitle, true)
    }
    
    @JvmOverloads fun push(activity: FragmentActivity, title: String, subtitle: String, clearStack: Boolean = false) {
        // A cleared stack leaves nothing to go back to, so the back button is hidden and further
        // down the transaction is not put on the back stack.
        if (!clearStack) {
            activity.findViewById<ImageButton>(R.id.back).visibility = View.VISIBLE
        } else {
            activity.findViewById<ImageButton>(R.id.back).visibility = View.GONE
        }

        val fragmentTransaction = activity.supportFragmentManager.beginTransaction()

        // These five screens are added on top, so the fragment beneath stays in the frame with its
        // view; every other screen replaces it.
        if (this !is AboutFragment && this !is PrivatePolicyFragment && this !is TermsAndConditions
                && this !is ResetPasswordFragment && this !is ModerationFragment){
            fragmentTransaction.replace(
                R.id.content_frame, this, CURRENT_FRAGMENT_TAG
            )
        }else{
            fragmentTransaction.add(
                R.id.content_frame, this, CURRENT_FRAGMENT_TAG
            )
        }

        if (!clearStack)
            fragmentTransaction.addToBackStack(null)
        mToolbarTitle = title
        toolbarSubtitle = subtitle

        fragmentTransaction.commit()
        // Runs the commit now so the new fragment and its titles are in place before
        // refreshToolbarState is called.
        fragmentManager!!.executePendingTransactions()

        if (activity is MainActivity) {
            activity.refreshToolbarState()
        }
    }
    
    fun onBackPressed(): Boolean {
        return false
    }
}
