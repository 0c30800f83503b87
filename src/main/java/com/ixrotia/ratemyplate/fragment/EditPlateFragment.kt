/*
 * Lets the user change the name and the family/other type of the plate held in
 * RMPManager.selectedPlateNumber, reusing the add-plate layout with the submit button relabelled.
 * onCreateView fills the form from that plate and wires the two toggles to the shared isFamily
 * field. On submit it sends the plate id with a Rating built from the typed name and isFamily.
 * While the fragment exists, the bottom navigation uses a lighter item background and the filter
 * button is hidden. onDestroy restores the background.
 */
package com.ixrotia.ratemyplate.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Rating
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

class EditPlateFragment : BaseFragment() {

    /**
     * Holds the chosen plate type. onCreateView overwrites this initial value from the selected
     * plate before any click, and the submit handler reads it when it builds the request.
     */
    var isFamily = Constant.FAMILY
    /**
     * Assigned on each submit tap and dismissed by whichever callback then runs.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Set in onCreateView and used again in onDestroy, so onDestroy depends on onCreateView having
     * run first.
     */
    lateinit var mainActivity: MainActivity

    companion object {
        /**
         * Opens the screen by pushing a new instance with the edit title.
         * RMPManager.selectedPlateNumber must already be set, because onCreateView dereferences it
         * with !! and throws otherwise.
         */
        fun show(activity: FragmentActivity) {
            val fragment = EditPlateFragment()
            fragment.push(activity, activity.getString(R.string.edit_plate), "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_plate, container, false)

        // The cast throws if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity
        val bottomNavigationView: BottomNavigationView = mainActivity.findViewById(R.id.navigation)
        bottomNavigationView.setItemBackgroundResource(R.drawable.footermainmenulight)

        val searchBtn: ImageButton = mainActivity.findViewById(R.id.filter_plates)
        searchBtn.visibility = View.INVISIBLE

        view.findViewById<CustomFontTextView>(R.id.plate_number_tv).text = RMPManager.selectedPlateNumber!!.plateNumber!!.plateNumber

        view.findViewById<CustomFontButton>(R.id.submit_btn).text = getString(R.string.edit)

        // Any plateType other than Constant.FAMILY is shown as other, so the toggle images and
        // isFamily start out in agreement.
        if (RMPManager.selectedPlateNumber!!.plateType == Constant.FAMILY) {
            isFamily = Constant.FAMILY
            view.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.selected)
            view.findViewById<ImageButton>(R.id.other_toggle).setImageResource(R.drawable.notselected)
        }else {
            isFamily = Constant.OTHERS
            view.findViewById<ImageButton>(R.id.other_toggle).setImageResource(R.drawable.selected)
            view.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.notselected)
        }


        view.findViewById<CustomFontEditText>(R.id.plate_name_et).setText(RMPManager.selectedPlateNumber!!.name)

        // Each toggle selects its own option; tapping the option that is already selected keeps
        // it. isFamily only ever holds 0 or 1.
        view.findViewById<ImageButton>(R.id.family_toggle).setOnClickListener {
            if (isFamily == Constant.OTHERS) {
                isFamily = Constant.FAMILY
                view.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.selected)
                view.findViewById<ImageButton>(R.id.other_toggle).setImageResource(R.drawable.notselected)
            }
        }

        view.findViewById<ImageButton>(R.id.other_toggle).setOnClickListener {
            if (isFamily == Constant.FAMILY) {
                isFamily = Constant.OTHERS
                view.findViewById<ImageButton>(R.id.other_toggle).setImageResource(R.drawable.selected)
                view.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.notselected)
            }
        }

        view.findViewById<CustomFontButton>(R.id.submit_btn).setOnClickListener {
            val  plateName = view.findViewById<CustomFontEditText>(R.id.plate_name_et).text.toString()
            // The dialog is indeterminate. The button is disabled next so that a second tap cannot
            // send a duplicate request while this one is pending.
            progressDialog = ProgressDialog.show(mainActivity, getString(R.string.please_wait), getString(R.string.submitting_plate_number), true)
            view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = false
            val request = APIClient.getClient(mainActivity).create(APIInterface::class.java)
            // The id comes from the selected plate, not from the form, so only the name and the
            // type are changed.
            val call = request.postEditPlateNumber(RMPManager.selectedPlateNumber!!.id, Rating(plateName, isFamily))
            call.enqueue(object : Callback<Rating.Response> {
                override fun onResponse(call: Call<Rating.Response>, response: Response<Rating.Response>) {
                    progressDialog.dismiss()
                    view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
                    // Every status other than Constant.OK_CODE goes down the error path, where the
                    // error body decides between login and a message dialog.
                    if (response.code() != Constant.OK_CODE) {
                        val message = ErrorMessage.from(response.errorBody())
                        // An unauthenticated reply sends the user to the login screen instead of
                        // showing the message; a reply without one shows the generic error.
                        if (message?.message == mainActivity.getString(R.string.unauthenticated)) {
                            mainActivity.startLoginActivity()
                        } else {
                            RMPDialog.defaultDialog(mainActivity, message?.message ?: mainActivity.getString(R.string.error_mes))
                        }
                    } else
                    {
                        // On success the form stays on screen with the edited values; only the
                        // dialog and the toolbar change.
                        RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.plate_number_updated))
                        mainActivity.setToolBar(R.string.nav_my_plates, View.VISIBLE)
                    }
                }

                override fun onFailure(call: Call<Rating.Response>, t: Throwable) {
                    // Skips all UI work once the fragment is no longer attached, since getString
                    // needs an attached fragment.
                    if (isAdded) {
                        progressDialog.dismiss()
                        view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
                        RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                    }
                }
            })
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the lighter navigation background set in onCreateView.
        val bottomNavigationView: BottomNavigationView = mainActivity.findViewById(R.id.navigation)
        bottomNavigationView.setItemBackgroundResource(R.drawable.footermainmenu)
    }
}
