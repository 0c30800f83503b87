/*
 * Lets the user register the plate number held in RMPManager.searchPlateNumber under a name, as
 * either family or others. The view shows the number and toggles isFamily between Constant.FAMILY
 * and Constant.OTHERS. On submit it posts a Rating through the API client while a progress dialog
 * is showing. The callback dismisses the dialog, turns the button back on, and then shows an
 * error, sends the user to log in, or thanks them and switches the bottom navigation to the
 * my-plate tab. The bottom bar uses a light item background from onCreateView until onDestroy
 * restores the normal one.
 */
package com.ixrotia.ratemyplate.fragment

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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

class AddPlateFragment : BaseFragment() {
	
	private lateinit var mainActivity: MainActivity
	/**
	 * Assigned only when submit is tapped; the callbacks that dismiss it run only after such a
	 * tap, so it is set by then.
	 */
	private lateinit var progressDialog: ProgressDialog
	/**
	 * Starts at FAMILY, so a submit without touching either toggle sends FAMILY.
	 */
	private var isFamily = Constant.FAMILY
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_add_plate, container, false)
		mainActivity = activity as MainActivity
		
		val navigationView =
			mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
		navigationView.setItemBackgroundResource(R.drawable.footermainmenulight)
		
		val imm =
			context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as
					InputMethodManager
		imm.hideSoftInputFromWindow(view.windowToken, 0)
		
		// Without a searched plate there is nothing to add: an error dialog is shown and null is
		// returned, so the fragment has no view and none of the listeners below are set.
		if (RMPManager.searchPlateNumber == null) {
			RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
			return null
		}
		
		val plateNumberTV = view.findViewById<CustomFontTextView>(R.id.plate_number_tv)
		plateNumberTV.text = RMPManager.searchPlateNumber
		
		
		// Each toggle sets isFamily to its own option, so tapping the button that is already
		// selected keeps the selection.
		view.findViewById<ImageButton>(R.id.family_toggle).setOnClickListener {
			if (isFamily == Constant.OTHERS) {
				isFamily = Constant.FAMILY
				view.findViewById<ImageButton>(R.id.family_toggle)
					.setImageResource(R.drawable.selected)
				view.findViewById<ImageButton>(R.id.other_toggle)
					.setImageResource(R.drawable.notselected)
			}
		}
		view.findViewById<ImageButton>(R.id.other_toggle).setOnClickListener {
			if (isFamily == Constant.FAMILY) {
				isFamily = Constant.OTHERS
				view.findViewById<ImageButton>(R.id.other_toggle)
					.setImageResource(R.drawable.selected)
				view.findViewById<ImageButton>(R.id.family_toggle)
					.setImageResource(R.drawable.notselected)
			}
		}
		
		view.findViewById<CustomFontButton>(R.id.submit_btn).setOnClickListener {
			
			// Read at tap time, so an empty field sends an empty name; nothing checks it before
			// the request.
			val plateName = view.findViewById<CustomFontEditText>(R.id.plate_name_et).text.toString()
			
			progressDialog = ProgressDialog.show(
				mainActivity, getString(R.string.please_wait),
				getString(R.string.submitting_plate_number), true
			)
			
			// Stays disabled while the request is in flight so repeated taps cannot post the plate
			// again; onResponse, and onFailure while the fragment is added, turn it back on.
			view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = false
			
			val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
			apiInterface.postAddPlateNumber(
				Rating(
					RMPManager.searchPlateNumber!!,
					plateName, isFamily
			)
			).enqueue(object : Callback<Rating.Response> {
				
				override fun onResponse(call: Call<Rating.Response>, response: Response<Rating.Response>) {
					progressDialog.dismiss()
					view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
					// Any code other than Constant.OK_CODE is handled as a failure, and
					// ErrorMessage.from may give null, which the safe calls below allow for.
					if (response.code() != Constant.OK_CODE) {
						val errorBody = response.errorBody()
						val errorResponse = ErrorMessage.from(errorBody)
						
						// The server message is compared with the unauthenticated string resource.
						// A match sends the user to log in instead of showing a dialog; a reply
						// without a message shows the generic error.
						if (errorResponse?.message == mainActivity.getString(R.string.unauthenticated))
							mainActivity.startLoginActivity()
						else{
                            val errMessage = errorResponse?.message ?: mainActivity.getString(R.string.error_mes)
                            RMPDialog.defaultDialog(mainActivity, errMessage)
                        }
						
						
					} else {
						RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.thank_you_for_adding_this_plate))
						
						val navigationView =
							mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
						// Setting selectedItemId runs the navigation view's item-selected listener
						// as if the user had tapped the my-plate tab.
						navigationView.selectedItemId = R.id.navigation_my_plate
					}
				}
				
				override fun onFailure(call: Call<Rating.Response>, t: Throwable) {
					// getString needs an attached fragment, so nothing is shown if the fragment
					// was removed before the request failed.
					if (isAdded) {
						progressDialog.dismiss()
						view.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
						RMPDialog.defaultDialog(
							mainActivity,
							getString(R.string.error_mes)
						)
					}
				}
			})
			
		}
		
		return view
	}
	
	override fun onDestroy() {
		super.onDestroy()
		
		val navigationView =
			mainActivity.findViewById<BottomNavigationView>(R.id.navigation)
		// Restores the default item background that onCreateView swapped for the light one.
		navigationView.setItemBackgroundResource(R.drawable.footermainmenu)
	}
	
	companion object {
		fun show(activity: FragmentActivity) {
			val fragment = AddPlateFragment()
			fragment.push(activity, activity.getString(R.string.add_plate), "")
		}
	}
}
