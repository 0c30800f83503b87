/*
 * Shows a password-reset form that sends the typed email to the server and then moves to code
 * verification. On creation it sets the toolbar title, hides the keyboard, and pre-fills and locks
 * the email field when Preference.email holds a stored address. Tapping reset posts the email
 * through Retrofit without blocking. On success the field is cleared and
 * PasswordCodeVerificationFragment is pushed. The verify-code button jumps straight to that
 * screen. onDestroy clears Preference.email, and onDestroyView puts back MainActivity's profile
 * toolbar.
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
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Password
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog

import kotlinx.android.synthetic.main.fragment_reset_password.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordFragment : BaseFragment() {
    private lateinit var accountActivity: AppCompatActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reset_password, container, false)
        // Cast once here because the click listeners and network callbacks use this activity for
        // dialogs, strings and navigation; being lateinit, it must be set before any listener can
        // fire.
        accountActivity = activity as AppCompatActivity
        accountActivity.findViewById<CustomFontTextView>(R.id.toolbar_title).text = getString(R.string.reset_password)
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // A non-empty stored email means the address is already known, so the user cannot edit it
        // and the prompt text is hidden; an empty string means no stored email and leaves the
        // field editable.
        if (Preference.email != "") {
            view.reset_password_et.setText(Preference.email)
            view.reset_password_et.isEnabled = false
            view.please_enter_email_tv.visibility = View.GONE
        }
        view.reset_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // An empty field shows a dialog and returns before any request is built;
                // whitespace-only text is not caught here and is sent as typed.
                if (view.reset_password_et.text.toString() == "") {
                    RMPDialog.defaultDialog(accountActivity, getString(R.string.please_enter_email))
                    return
                }
                // Disabled while the request is in flight so repeated taps cannot queue duplicate
                // reset requests; both callbacks below turn it back on.
                view.reset_btn.isEnabled = false
                val apiInterface = APIClient.getClient(accountActivity).create(APIInterface::class.java)
                // The body is a Password model built from the email text alone.
                val call = apiInterface.postResetPassword(Password(view.reset_password_et.text.toString()))
                call.enqueue(object : Callback<Password> {
                    override fun onResponse(call: Call<Password>, response: Response<Password>) {
                        view.reset_btn.isEnabled = true
                        // Only status 200 counts as success; any other code re-enables the button
                        // and shows the server's message, or the generic error without one.
                        if (response.code() != Constant.OK_CODE) {
                            val errorMessage = ErrorMessage.from(response.errorBody())
                            RMPDialog.defaultDialog(accountActivity, errorMessage?.message ?: accountActivity.getString(R.string.error_mes))
                        } else {
                            RMPDialog.defaultDialog(accountActivity, accountActivity.getString(R.string.verification_email_has_been_sent))
                            // The field is cleared before the verification screen is pushed, so it
                            // is empty if the user comes back.
                            view.reset_password_et.setText("")
                            PasswordCodeVerificationFragment.show(accountActivity)
                        }
                    }

                    override fun onFailure(call: Call<Password>, t: Throwable) {
                        // getString needs an attached fragment, so a failure that arrives after
                        // the fragment is detached is dropped without touching the view.
                        if (!isAdded) return
                        view.reset_btn.isEnabled = true
                        RMPDialog.defaultDialog(accountActivity, getString(R.string.error_mes))
                    }
                })
            }
        })

        // Lets a user who already received a code skip sending another reset request.
        view.verify_code_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PasswordCodeVerificationFragment.show(accountActivity)
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting the shared email here means the next reset screen starts editable unless a
        // caller stores an address again first.
        Preference.email = ""
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The toolbar is restored to the profile title and made visible only when the host is
        // MainActivity; other hosts keep the toolbar as it is.
        if (activity is MainActivity) (activity as MainActivity).setToolBar(R.string.nav_profile, View.VISIBLE)
    }

    companion object {
        fun show(activity: FragmentActivity) {
            val fragment = ResetPasswordFragment()
            // The reset-password string is passed to push as the title, with an empty string as
            // the last argument.
            fragment.push(activity, activity.getString(R.string.reset_password), "")
        }
    }
}
