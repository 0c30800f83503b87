/*
 * Builds the screen for rating the plate number held in RMPManager.searchPlateNumber and posts the
 * rating through Retrofit. onCreateView inflates the layout and wires every listener, and those
 * listeners write the choices into the fragment's mutable fields. The submit handler then reads
 * those fields and the views, validates them, disables the button and enqueues a Rating request.
 * The response callbacks re-enable the button, dismiss the progress dialog, and then either send
 * the user to login, show an error, or move the bottom navigation to the my-plate item.
 * onCreateView lightens the navigation background, and onDestroy restores the default one.
 */
package com.ixrotia.ratemyplate.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner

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
import com.ixrotia.ratemyplate.util.Util

import retrofit2.Call
import retrofit2.Response

import unnamed.RMPManager

class RatePlateFragment : BaseFragment() {
    /**
     * -10 marks that no rating icon has been tapped; submit rejects the form while it still holds
     * -10, so Constant.LIKE, NEUTRAL and DISLIKE must all differ from it.
     */
    var rating : Int = -10
    /**
     * The two toggle listeners keep familyToggle and othersToggle opposite, starting with family
     * selected. Only familyToggle is read on submit, to pick Constant.FAMILY or Constant.OTHERS.
     */
    var familyToggle : Boolean = true
    var othersToggle : Boolean = false
    /**
     * Shows or hides the add-to-my-plate layout and is sent in the request as 1 or 0.
     */
    var addToMyPlateToggle: Boolean = false
    private lateinit var mainView : View
    private lateinit var mainActivity: MainActivity
    /**
     * Assigned only in the submit handler, just before the request is enqueued, so both callbacks
     * find it set.
     */
    private lateinit var progressDialog: ProgressDialog
    companion object {
        fun show(activity: FragmentActivity) {
            val fragment = RatePlateFragment()
            fragment.push(activity, activity.getString(R.string.rate_a_plate), "")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_rate_plate, container, false)
        mainView = view
        // The cast throws ClassCastException unless the host is MainActivity; the fragment needs
        // that activity for startLoginActivity and the bottom navigation.
        mainActivity = activity as MainActivity

        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mainView.windowToken, 0)

        // Without a plate number the error dialog is shown and a null view is returned, so no
        // listener is wired. mainActivity is already set at that point, so onDestroy can still use
        // it.
        if (RMPManager.searchPlateNumber == null) {
            RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
            return null
        }

        val plateNumberTV = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv)
        plateNumberTV.text = RMPManager.searchPlateNumber
        //setting up drop down menu of main categories
        val categoryTypes: Array<String> = mainActivity.resources.getStringArray(R.array.main_categories)
        val mainCategoryAdapter = ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, categoryTypes)
        mainCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val mainCategoriesSpinner = mainView.findViewById<Spinner>(R.id.categories_spinner)
        mainCategoriesSpinner.adapter = mainCategoryAdapter
        // Spinner reports its initial selection of position 0 after layout, so the sub-category
        // spinner is filled before the user can submit.
        mainCategoriesSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                // Starts from the driving list, so a position outside 0 to 2 also falls back to
                // driving.
                var subCategoryTypes = mainActivity.resources.getStringArray(R.array.driving)
                when (position) {
                    0 -> subCategoryTypes = mainActivity.resources.getStringArray(R.array.driving)
                    1 -> subCategoryTypes = mainActivity.resources.getStringArray(R.array.parking)
                    2 -> subCategoryTypes = mainActivity.resources.getStringArray(R.array.vehicle_maintenance)
                }
                //setting up drop down menu of sub categories
                val subCategoryAdapter: ArrayAdapter<String> = ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, subCategoryTypes)
                subCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                val subCategoriesSpinner = mainView.findViewById<Spinner>(R.id.sub_categories_spinner)
                // A new adapter replaces the old one on every main-category change, which resets
                // the sub-category choice to its first entry.
                subCategoriesSpinner.adapter = subCategoryAdapter


            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        //lighter item background for the bottom navigation while this screen is shown
        val navigation = mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
        // onDestroy undoes this by restoring R.drawable.footermainmenu.
        navigation.setItemBackgroundResource(R.drawable.footermainmenulight)
        mainView.findViewById<ImageButton>(R.id.add_to_my_plates_toggle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Flips the flag and swaps the icon, and shows the extra plate-name layout only
                // while the flag is true.
                if(!addToMyPlateToggle){
                    addToMyPlateToggle = true
                    mainView.findViewById<ImageButton>(R.id.add_to_my_plates_toggle).setImageResource(R.drawable.selected)
                    val addToMyPlate : LinearLayout = mainView.findViewById(R.id.add_to_my_plate_layout)
                    addToMyPlate.visibility = View.VISIBLE
                }
                else{
                    addToMyPlateToggle = false
                    mainView.findViewById<ImageButton>(R.id.add_to_my_plates_toggle).setImageResource(R.drawable.notselected)
                    val addToMyPlate : LinearLayout = mainView.findViewById(R.id.add_to_my_plate_layout)
                    addToMyPlate.visibility = View.GONE
                }
            }
        })

        mainView.findViewById<ImageButton>(R.id.family_toggle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping the family button while it is already selected switches to others, and
                // the others listener mirrors this. Either button therefore flips the pair, and
                // exactly one of them stays selected.
                if(!familyToggle){
                    familyToggle = true
                    othersToggle = false
                    mainView.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.selected)
                    mainView.findViewById<ImageButton>(R.id.others_toggle).setImageResource(R.drawable.notselected)

                }
                else{
                    familyToggle = false
                    othersToggle = true
                    mainView.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.notselected)
                    mainView.findViewById<ImageButton>(R.id.others_toggle).setImageResource(R.drawable.selected)
                }
            }
        })

        mainView.findViewById<ImageButton>(R.id.others_toggle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(!othersToggle){
                    familyToggle = false
                    othersToggle = true
                    mainView.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.notselected)
                    mainView.findViewById<ImageButton>(R.id.others_toggle).setImageResource(R.drawable.selected)
                }
                else{
                    familyToggle = true
                    othersToggle = false
                    mainView.findViewById<ImageButton>(R.id.family_toggle).setImageResource(R.drawable.selected)
                    mainView.findViewById<ImageButton>(R.id.others_toggle).setImageResource(R.drawable.notselected)
                }
            }
        })
        mainView.findViewById<ImageButton>(R.id.like_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each rating button sets rating and then sets all three icons, so only the chosen
                // icon shows its active drawable.
                rating = Constant.LIKE
                mainView.findViewById<ImageButton>(R.id.like_btn).setImageResource(R.drawable.ratepositiveicon)
                mainView.findViewById<ImageButton>(R.id.dislike_btn).setImageResource(R.drawable.ratednegativeicon_2)
                mainView.findViewById<ImageButton>(R.id.neutral_btn).setImageResource(R.drawable.ratedneutralicon_2)
            }
        })
        mainView.findViewById<ImageButton>(R.id.neutral_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rating = Constant.NEUTRAL
                mainView.findViewById<ImageButton>(R.id.like_btn).setImageResource(R.drawable.ratedpositiveicon_2)
                mainView.findViewById<ImageButton>(R.id.dislike_btn).setImageResource(R.drawable.ratednegativeicon_2)
                mainView.findViewById<ImageButton>(R.id.neutral_btn).setImageResource(R.drawable.rateneutralicon)
            }
        })
        mainView.findViewById<ImageButton>(R.id.dislike_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                rating = Constant.DISLIKE
                mainView.findViewById<ImageButton>(R.id.like_btn).setImageResource(R.drawable.ratedpositiveicon_2)
                mainView.findViewById<ImageButton>(R.id.dislike_btn).setImageResource(R.drawable.ratenegativeicon)
                mainView.findViewById<ImageButton>(R.id.neutral_btn).setImageResource(R.drawable.ratedneutralicon_2)
            }
        })
        mainView.findViewById<CustomFontTextView>(R.id.date_time_tv).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showDateAndTimeDialog(mainView)
            }
        })
        mainView.findViewById<CustomFontButton>(R.id.submit_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //rate plate

                val dateTimeTv = mainView.findViewById<CustomFontTextView>(R.id.date_time_tv)
                var errorMessage = ""
                // The date/time field counts as unset while empty or while its text still contains
                // the date or time placeholder strings. Messages are appended, so one dialog lists
                // every problem; for example, an empty location plus no rating shows val_location
                // followed by val_rate_icon.
                if(dateTimeTv.text.toString().contains(getString(R.string.date)) || dateTimeTv.text.toString().contains(getString(R.string.time)) || dateTimeTv.text.toString()==""){
                    errorMessage += getString(R.string.val_date_time)
                }
                val location = mainView.findViewById<CustomFontEditText>(R.id.location_et)
                if(location.text.toString()==""){
                    errorMessage += getString(R.string.val_location)
                }
                if(rating== -10){
                    errorMessage += getString(R.string.val_rate_icon)
                }
                if(errorMessage!=""){
                    RMPDialog.defaultDialog(mainActivity, errorMessage)
                    return
                }


                // Throws if the shared plate number has become null since the view was created.
                val plateString = RMPManager.searchPlateNumber!!
                val subCategory = mainView.findViewById<Spinner>(R.id.sub_categories_spinner)
                val subCategoryType = subCategory.selectedItem.toString()
                val dateTime = Util.dateToEpoch(dateTimeTv.text.toString(), false)
                var locationString = location.text.toString()
                // The description is always sent as an empty string.
                var description = ""
                val plateName = mainView.findViewById<CustomFontEditText>(R.id.plate_name_et)
                var plateNameStr = plateName.text.toString()
                val familyFlag : Boolean = familyToggle
                val addToMyPlatesFlag : Boolean = addToMyPlateToggle


                val rate = mainView.findViewById<CustomFontButton>(R.id.submit_btn)
                // Disabled to block a second submit while the request is in flight. Both
                // onResponse and onFailure enable the button again.
                rate.isEnabled = false

                progressDialog = ProgressDialog.show(mainActivity, getString(R.string.please_wait), getString(R.string.submitting_plate_number), true)
                val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
                // addToMyPlatesFlag becomes 1 or 0, and familyFlag becomes Constant.FAMILY or
                // Constant.OTHERS.
                val newRating : Rating = Rating(plateString, rating, subCategoryType, dateTime, locationString, description, if(addToMyPlatesFlag) 1 else 0, plateNameStr, if(familyFlag) Constant.FAMILY else Constant.OTHERS)
                val rateCall : Call<Rating.Response> = apiInterface.postRatings(newRating)
                // enqueue returns at once; on Android, Retrofit delivers these callbacks on the
                // main thread, so they may touch views directly.
                rateCall.enqueue(object : retrofit2.Callback<Rating.Response>{
                    override fun onResponse(call: Call<Rating.Response>, response: Response<Rating.Response>) {
                        val rate = mainView.findViewById<CustomFontButton>(R.id.submit_btn)
                        rate.isEnabled = true

                        // Any status other than Constant.OK_CODE is treated as a failure,
                        // including other 2xx codes.
                        if(response.code() != Constant.OK_CODE){
                            val errorBody = response.errorBody()
                            // ErrorMessage.from is typed to return a nullable value; a null result
                            // falls through to the generic error_mes text on the else branch.
                            val errorMessage : ErrorMessage? = ErrorMessage.from(errorBody)
                            progressDialog.dismiss()
                            // An unauthenticated reply sends the user to log in instead of showing
                            // the server message; a reply without one shows the generic error.
                            if(errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                                mainActivity.startLoginActivity()
                            }
                            else{
                                RMPDialog.defaultDialog(mainActivity, errorMessage?.message ?: mainActivity.getString(R.string.error_mes))
                            }
                        }else{
                            // Dereferences the body and its data, throwing if either is null; the
                            // value itself is not used.
                            response.body()!!.data!!
                            val navigation = mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
                            // Changing the selected navigation item moves the user to the my-plate
                            // section after a successful rating.
                            navigation.selectedItemId = R.id.navigation_my_plate
                            progressDialog.dismiss()
                            RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.thank_you_for_rating_this_plate))
                        }
                    }

                    override fun onFailure(call: Call<Rating.Response>, t: Throwable) {
                        // getString and the views need the fragment to be attached, so nothing is
                        // touched once it has been removed.
                        if(isAdded){
                            val rate = mainView.findViewById<CustomFontButton>(R.id.submit_btn)
                            rate.isEnabled = true
                            progressDialog.dismiss()
                            RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                        }

                    }
                })
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Puts back the default navigation background that onCreateView replaced with the lighter
        // one.
        val navigation = mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setItemBackgroundResource(R.drawable.footermainmenu)
    }

    /**
     * The dialog's date and time text views are filled by the Util pickers. OK writes them into
     * the form's date_time_tv as the date, a space and the time, while Cancel leaves the form
     * unchanged. If the dialog's fields still hold text containing the date or time strings,
     * submit rejects it.
     */
    private fun showDateAndTimeDialog(mainView: View) {
        val builder = AlertDialog.Builder(mainActivity)
        //inflate custom dialog with date and time picker options
        val dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_date_time, null)
        dialogView.findViewById<CustomFontTextView>(R.id.date).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val date : CustomFontTextView = dialogView.findViewById(R.id.date)
                Util.onDatePickerClick(date, mainActivity)
            }
        })
        dialogView.findViewById<CustomFontTextView>(R.id.time).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val time : CustomFontTextView = dialogView.findViewById(R.id.time)
                Util.onTimePickerClick(time, mainActivity)
            }
        })
        builder.setView(dialogView)
        // The mainView parameter shadows the field of the same name; the fragment passes in its
        // own view.
        builder.setPositiveButton(activity?.getString(R.string.ok), object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val dateTime = mainView.findViewById<CustomFontTextView>(R.id.date_time_tv)
                val date : CustomFontTextView = dialogView.findViewById(R.id.date)
                val time : CustomFontTextView = dialogView.findViewById(R.id.time)
                dateTime.text = date.text.toString() + " " + time.text.toString()
            }
        })
        builder.setNegativeButton(activity?.getString(R.string.cancel), null)
        builder.create().show()
    }
}
