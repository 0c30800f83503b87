/*
 * Signs the user in from AccountActivity and, on success, stores the session and switches to
 * MainActivity. onCreateView wires the terms link, sign-up (which pops the back stack), password
 * reset and sign-in. Sign-in checks the two fields locally, then posts a Login request
 * asynchronously, with the button disabled until a reply or failure arrives. A 200 reply writes
 * the token, login flag, user ID and remember-me choice to Preference before startMainActivity
 * runs.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.Login
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.RMPDialog
import kotlinx.android.synthetic.main.fragment_login.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : BaseFragment() {

    companion object {
        /**
         * Pushes a new instance with two empty strings; onCreateView does not set a toolbar title.
         */
        fun show(activity: FragmentActivity){
            val next = LoginFragment()
            next.push(activity, "", "")
        }
    }

    private lateinit var mainActivity: AccountActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_login, container, false)

        mainActivity = activity as AccountActivity

        val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)


        view.terms_and_condition.setOnClickListener {
            TermsAndConditions.show(mainActivity, "")
        }

        view.sign_up.setOnClickListener {
            // Returns to the fragment beneath this one on the back stack instead of opening a new
            // screen.
            fragmentManager!!.popBackStack()
        }

        view.forgot_password.setOnClickListener {
            ResetPasswordFragment.show(mainActivity)
        }

        view.sign_in_btn.setOnClickListener {
            val usernameStr = view.email_or_nickname_et.text.toString()
            val passwordStr = view.password_et.text.toString()
            // Messages are appended with no separator, so with both fields empty the dialog shows
            // val_email_username followed directly by val_password and no request is sent; only
            // exactly empty text fails, so a field of spaces passes.
            var validation = ""
            if(usernameStr == "") {
                validation += getString(R.string.val_email_username)
            }
            if (passwordStr == "") {
                validation += getString(R.string.val_password)
            }
            if (validation != "") {
                RMPDialog.defaultDialog(mainActivity, validation)
            } else {
                // Disabled so repeated taps cannot send parallel login requests; both callbacks
                // turn it back on, except onFailure after the fragment is detached.
                view.sign_in_btn.isEnabled = false
                val apiService = APIClient.getClient(mainActivity).create(APIInterface::class.java)
                // The third field describes the device as the model name, a space, then the
                // Android release string.
                val call = apiService.postLogin(Login(usernameStr, passwordStr, Build.MODEL + " " + Build.VERSION.RELEASE))
                call.enqueue(object : Callback<Login> {
                    override fun onResponse(call: Call<Login>, response: Response<Login>) {
                        view.sign_in_btn.isEnabled = true
                        // Any non-200 status shows the same login_failed message; the error body
                        // is not read.
                        if (response.code() != Constant.OK_CODE) {
                            RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.login_failed))
                        } else {

                            val login = response.body()
                            val accessToken = login?.accessToken
                            val id = login?.id
                            // accessToken and id are forced non-null, so a 200 reply missing
                            // either throws; if only id is missing, the token and isLogin are
                            // already written when that happens.
                            Preference.token = accessToken!!
                            Preference.isLogin = true
                            Preference.userID = id!!

                            Preference.rememberMe = view.remember_me_cb.isChecked

                            startMainActivity()
                        }
                    }

                    override fun onFailure(call: Call<Login>, t: Throwable) {
                        if (isAdded) {
                            view.sign_in_btn.isEnabled = true
                            RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                        }
                    }
                })
            }
        }

        return view
    }

    /**
     * Finishing AccountActivity takes the login screen out of the task, so Back from MainActivity
     * does not return here.
     */
    private fun startMainActivity() {
        val intent = Intent(mainActivity, MainActivity::class.java)
        mainActivity.startActivity(intent)
        mainActivity.finish()
    }
}
