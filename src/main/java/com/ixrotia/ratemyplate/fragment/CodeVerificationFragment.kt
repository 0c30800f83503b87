/*
 * Verifies a newly registered account. The button reads the typed code and refuses an empty one
 * locally; otherwise it posts the code through the API client and shows the server's reply in a
 * dialog. The button stays disabled while the request runs, and each callback that reaches the
 * screen turns it back on. On success the back stack is emptied and the sign-in screen is pushed.
 * On an error status the server's message is shown, or the generic error string when there is
 * none.
 */
package com.ixrotia.ratemyplate.fragment

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Verify
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.RMPDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Verifies a new account with the code the server e-mailed; a verified account goes on to sign in.
 */
class CodeVerificationFragment : BaseFragment() {
    /**
     * Set in onCreateView from the host activity, so the host must be an AccountActivity or the
     * cast throws. The callbacks use it for dialogs and fragment changes.
     */
    private lateinit var mainActivity: AccountActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_code_verification, container, false)
        mainActivity = activity as AccountActivity
        val verifyBtn = view.findViewById<CustomFontButton>(R.id.verify_btn)

        verifyBtn.setOnClickListener {
            val code = view.findViewById<CustomFontEditText>(R.id.verify_code_et).text.toString()
            // Only an exactly empty field is refused here. Any other text, spaces included, goes
            // to the server to judge.
            if (code == "") {
                RMPDialog.defaultDialog(mainActivity, "The verification field is required.")
                return@setOnClickListener
            }
            // Stays disabled until a callback runs, so repeated taps don't send more requests
            // while one is pending.
            verifyBtn.isEnabled = false
            APIClient.getClient(mainActivity).create(APIInterface::class.java).postVerify(Verify(code)).enqueue(object : Callback<Verify> {
                override fun onResponse(call: Call<Verify>, response: Response<Verify>) {
                    verifyBtn.isEnabled = true
                    // Any status other than Constant.OK_CODE counts as an error. When
                    // ErrorMessage.from gives no message, for example from an HTML gateway page,
                    // the generic error string is shown instead.
                    if (response.code() != Constant.OK_CODE) {
                        val errorMessage = ErrorMessage.from(response.errorBody())
                        RMPDialog.defaultDialog(mainActivity, errorMessage?.message ?: mainActivity.getString(R.string.error_mes))
                    } else {
                        RMPDialog.defaultDialog(mainActivity, response.body()?.message!!)
                        // The whole back stack is cleared before the login screen shows.
                        val count = mainActivity.supportFragmentManager.backStackEntryCount
                        // popBackStack only queues each pop, so the count is read once beforehand.
                        // Three entries, for example, give three queued pops, which leaves the
                        // stack empty.
                        for (i in 0 until count) {
                            mainActivity.supportFragmentManager.popBackStack()
                        }
                        LoginFragment.show(mainActivity)
                    }
                }

                override fun onFailure(call: Call<Verify>, t: Throwable) {
                    // onFailure covers requests that got no reply at all. The views are touched
                    // only while the fragment is still attached, because getString needs an
                    // attached fragment.
                    if (isAdded) {
                        verifyBtn.isEnabled = true
                        RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                    }
                }
            })
        }
        return view
    }

    companion object {
        fun show(activity: FragmentActivity) {
            // Pushed with an empty title.
            CodeVerificationFragment().push(activity, "", "")
        }
    }
}
