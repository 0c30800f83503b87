/*
 * Shows a plate search screen with a message passed to show(), and searches for the plate number
 * typed in. show() stores the message in the companion before clearPush builds the view, and
 * onCreateView displays it. The search button runs an asynchronous getSearchPlate call. A
 * successful result is stored in RMPManager along with the searched text, and the code then moves
 * to SearchPlateFragment when the list is empty or to NewMyPlateDetails otherwise. An
 * unauthenticated message sends the user to login, and a missing body or a network failure shows
 * the error dialog.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.RMPManager

class MyPlateEmptyFragment : BaseFragment() {
    private lateinit var mainActivity: MainActivity

    companion object {
        /**
         * Passed through the companion rather than fragment arguments, so show() sets it before
         * the view is built; a fragment the system restores in a new process shows no message.
         */
        var mes: String = ""
        fun show(activity: FragmentActivity, message: String) {
            val fragment = MyPlateEmptyFragment()
            mes = message
            val title = activity.getString(R.string.nav_my_plates)
            fragment.clearPush(activity, title, "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_plate_empty, container, false)
        mainActivity = activity as MainActivity
        // The toolbar title is set here on each view creation, so returning to this screen
        // restores it.
        mainActivity.setToolBar(R.string.nav_my_plates, View.VISIBLE)
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        val searchMesTv = view.findViewById<CustomFontTextView>(R.id.search_mes_tv)
        searchMesTv.text = mes

        view.findViewById<CustomFontButton>(R.id.search_plate_btn).setOnClickListener {
            // Only an exactly empty field is rejected, so text made of spaces still starts a
            // search.
            if (view.findViewById<CustomFontEditText>(R.id.plate_number_et).text.toString() == "") {
                RMPDialog.defaultDialog(mainActivity, getString(R.string.please_enter_plate_number))
            } else {
                // The button is disabled so that a second tap cannot start another request while
                // one is pending. Both callbacks turn it back on.
                view.findViewById<CustomFontButton>(R.id.search_plate_btn).isEnabled = false
                val apiService = APIClient.getClient(activity!!).create(APIInterface::class.java)
                // The plate number is read from the field at tap time and passed with four fixed
                // strings. The same field is read again later when the response arrives.
                apiService.getSearchPlate(view.findViewById<CustomFontEditText>(R.id.plate_number_et).text.toString(),
                        "ratings", "comments", "comments.user", "comments.moderate_comment").enqueue(object : Callback<PlateNumber> {
                    override fun onResponse(call: Call<PlateNumber>, response: Response<PlateNumber>) {
                        view.findViewById<CustomFontButton>(R.id.search_plate_btn).isEnabled = true
                        val searchPlateResponse = response.body()
                        val message = searchPlateResponse?.message
                        // A response with any message is handled first. Only the unauthenticated
                        // text leads anywhere; any other message does nothing beyond turning the
                        // button back on.
                        if (message != null) {
                            if (message == mainActivity.getString(R.string.unauthenticated)) {
                                mainActivity.startLoginActivity()
                            }
                        } else if (searchPlateResponse == null) {
                            // An error status brings no body, so no plate data: the search failed.
                            RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.error_mes))
                        } else {
                            val plateNumbers = searchPlateResponse?.data
                            RMPManager.plateNumber = plateNumbers
                            RMPManager.searchPlateNumber = view.findViewById<CustomFontEditText>(R.id.plate_number_et).text.toString()
                            val plateNumberList = RMPManager.plateNumber
                            // Data of [] goes to SearchPlateFragment. Null data or a list of one
                            // or more plates goes to NewMyPlateDetails.
                            if (plateNumberList != null && plateNumberList.size == 0) {
                                SearchPlateFragment.show(mainActivity)
                            } else {
                                val title = mainActivity.getString(R.string.nav_my_plates)
                                NewMyPlateDetails.show(mainActivity, title)
                            }
                        }

                    }

                    override fun onFailure(call: Call<PlateNumber>, t: Throwable) {
                        // The callback can arrive after the fragment has been detached, and
                        // getString needs an attached fragment, so the UI is updated only while
                        // the fragment is added.
                        if (isAdded) {
                            view.findViewById<CustomFontButton>(R.id.search_plate_btn).isEnabled = true
                            RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                        }
                    }
                })
            }
        }
        return view
    }
}
