/*
 * Shows a reset-password form that takes a verification code and a new password entered twice,
 * checks them locally, then posts the code and password to the server as a Verify request. On
 * creation it retitles the host activity's toolbar and hides the keyboard. The verify button runs
 * the checks in order and shows the first one that fails in a dialog. The Retrofit callback
 * re-enables the button and shows the server's message or error. After success it either clears
 * the fields for a logged-in user or unwinds navigation back to login or to the previous screen.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Verify
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import kotlinx.android.synthetic.main.fragment_password_code_verification.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordCodeVerificationFragment : BaseFragment() {

    /**
     * Assigned in onCreateView before any listener exists; the click handler and both callbacks
     * use it for dialogs and navigation. The cast fails if the host is not an AppCompatActivity.
     */
    private lateinit var mainActivity: AppCompatActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_password_code_verification, container, false)
        mainActivity = activity as AppCompatActivity
        // Looked up in the host's layout, not the fragment's, so the host must contain a view with
        // id toolbar_title.
        val toolbarTitle = mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.reset_password)
        val inputManager = context!!.getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)

        view.verify_btn.setOnClickListener{
            val code=view.verify_code_et.text.toString()
            val password=view.password.text.toString()
            val confirmPassword=view.confirm_password.text.toString()

            // The checks run in order and only the first failure is shown. For example, a filled
            // code with password "" and confirmation "abc" passes the both-empty check but then
            // fails the length check, since 0 < 6.
            if(code==""){
                RMPDialog.defaultDialog(mainActivity,"The verification field is required.")
            }else if (password==""&&confirmPassword==""){
                RMPDialog.defaultDialog(mainActivity,"The password fields are required.")
            }else if(password.length<6){
                RMPDialog.defaultDialog(mainActivity,getString(R.string.please_enter_6_digits))
            } else if (password!=confirmPassword){
                RMPDialog.defaultDialog(mainActivity,getString(R.string.password_not_match))
            }else{
                // Disabled until the request completes to avoid duplicate submissions
                view.verify_btn.isEnabled=false
                // A new client is built from the activity on each valid click. The request runs
                // asynchronously, so the view captured here may be gone when the callbacks run.
                APIClient.getClient(mainActivity).create(APIInterface::class.java).postUpdatePassword(Verify(code,password)).enqueue(object : Callback<Verify>{
                    override fun onResponse(call: Call<Verify>, response: Response<Verify> ) {
                        // As in onFailure, nothing is touched once the fragment has left its host.
                        if (!isAdded) return
                        view.verify_btn.isEnabled=true
                        // Any status other than Constant.OK_CODE is handled as an error, including
                        // other success codes.
                        if (response.code() != Constant.OK_CODE){
                            // The error body is read as ErrorMessage JSON, and its message is
                            // shown to the user; a body without one shows the generic error.
                            val errorMessage = ErrorMessage.from(response.errorBody())
                            RMPDialog.defaultDialog(mainActivity,errorMessage?.message ?: getString(R.string.error_mes))
                        }else{
                            val data =response.body()
                            val message=data?.message
                            RMPDialog.defaultDialog(mainActivity,message!!)

                            // A logged-in user stays on this screen with the form emptied;
                            // otherwise navigation leaves the screen.
                            if (Preference.isLogin){
                                view.verify_code_et.setText("")
                                view.password.setText("")
                                view.confirm_password.setText("")
                            }else{
                                if (mainActivity is AccountActivity) {
                                    // Clear the whole back stack and return to the login screen
                                    val count=mainActivity.supportFragmentManager.backStackEntryCount
                                    // The count is read once before the loop, so exactly that many
                                    // pops are queued.
                                    for (i in 0 until count){
                                        mainActivity.supportFragmentManager.popBackStack()
                                    }
                                    LoginFragment.show(mainActivity)
                                } else {
                                    // Outside AccountActivity, only the top back-stack entry is
                                    // popped.
                                    fragmentManager!!.popBackStack()
                                }
                            }
                        }
                    }

                    // Called for network errors or request exceptions; it does the same re-enable
                    // and shows the generic error, but only while the fragment is still attached.
                    override fun onFailure(call: Call<Verify>, t: Throwable) {
                        if (isAdded){
                            view.verify_btn.isEnabled=true
                            RMPDialog.defaultDialog(mainActivity,getString(R.string.error_mes))
                        }
                    }
                })
            }

        }
        return view
    }

    companion object {
        /**
         * Creates a fresh instance each time and pushes it onto the given activity, titled with
         * the reset-password string.
         */
        fun show(activity: FragmentActivity) {
            PasswordCodeVerificationFragment().push(activity, activity.getString(R.string.reset_password), "")
        }
    }

}
