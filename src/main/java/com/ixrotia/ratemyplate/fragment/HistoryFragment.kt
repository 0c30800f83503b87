/*
 * Fetches history entries from the server and shows them in a list inside MainActivity. The
 * companion show hands a new instance to clearPush, and onCreateView then sets the toolbar title,
 * hides the keyboard and starts populateHistory. populateHistory requests the data asynchronously
 * and, on success, binds it through HistoryAdapter, whose event callback calls populateHistory
 * again so the list is refetched and rebuilt. mainActivity and mainView are set in onCreateView
 * and must be assigned before any callback reads them.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.adapter.HistoryAdapter
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.History
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import kotlinx.android.synthetic.main.fragment_history.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HistoryFragment : BaseFragment() {

    companion object {
        /**
         * Passes the history string and an empty string to clearPush for a freshly created
         * fragment.
         */
        fun show(activity: FragmentActivity) {
            val fragment = HistoryFragment()
            fragment.clearPush(activity, activity.getString(R.string.history), "")
        }
    }

    private lateinit var mainActivity: MainActivity
    private lateinit var mainView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_history, container, false)

        // The cast throws unless the host is MainActivity, which populateHistory relies on for the
        // API client, dialogs and the login redirect.
        mainActivity = activity as MainActivity

        mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title).text = getString(R.string.nav_history)

        mainView  = view

        // Hides any soft keyboard still showing; context is non-null while the view is being
        // created.
        val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(mainView.windowToken, 0)

        populateHistory(view)

        return view
    }

    /**
     * Takes the view to bind as a parameter so the adapter's refresh callback can pass the same
     * view back; each call sends a new request and, on success, replaces the layout manager and
     * adapter.
     */
    fun populateHistory(view: View) {

        val apiService = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        val call = apiService.getHistory("plate_number.comments", "plate_number.ratings")
        call.enqueue(object : Callback<History> {
            override fun onResponse(call: Call<History>, response: Response<History>) {
                // Every status other than 200 lands here. Only an error whose message equals the
                // unauthenticated string sends the user to login; other errors show their message,
                // or the generic error without one.
                if(response.code() != Constant.OK_CODE) {
                    val error = response.errorBody()
                    val errorMessage : ErrorMessage? = ErrorMessage.from(error)
                    if(errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                        mainActivity.startLoginActivity()
                    } else {
                        RMPDialog.defaultDialog(mainActivity, errorMessage?.message ?: mainActivity.getString(R.string.error_mes))
                    }
                } else {
                    // Both body and data are forced non-null, so a 200 reply without them throws
                    // inside the callback.
                    val data = response.body()!!.data!!
                    // With two or more entries these views become visible; with zero or one they
                    // keep whatever visibility the layout gives them.
                    if(data.size > 1) {
                        mainView.not_available_tv.visibility = View.VISIBLE
                        mainView.view_all_btn.visibility = View.VISIBLE
                    }
                    val layoutManager = LinearLayoutManager(mainActivity)
                    view.history_recycler_view.layoutManager = layoutManager
                    val adapter = HistoryAdapter(mainActivity, data, object : HistoryAdapter.EventListener{
                        override fun onEvent() {
                            populateHistory(view)
                        }
                    })
                    view.history_recycler_view.adapter = adapter
                }
            }

            override fun onFailure(call: Call<History>, t: Throwable) {
                // getString needs the fragment attached, so a failure that arrives after removal
                // shows nothing.
                if (isAdded) {
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            }
        })
    }
}
