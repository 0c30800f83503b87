/*
 * Runs the sign-up screen. onCreateView inflates the form, applies one typeface to the gender
 * buttons and wires taps that open the date picker, the nickname info dialog, the terms, sign-in
 * and code-verification screens. Submit reads every field and checks them in a fixed order. Only
 * if all checks pass does setupAPI post a Register request. Its callback re-enables the submit
 * button, which was disabled while the request was in flight, and then shows either the collected
 * validation messages or a success dialog followed by code verification.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.RadioGroup

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Register
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The cast in onCreateView throws ClassCastException if this fragment is attached to any activity
 * other than AccountActivity.
 */
class RegistrationFragment : BaseFragment() {
    /**
     * Holds the inflated layout. Every click handler and the network callback look up views
     * through it, so it must be assigned before any of them can run.
     */
    private lateinit var mainView : View
    private lateinit var mainActivity:AccountActivity
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_registration, container, false)
        mainActivity = activity as AccountActivity
        mainView = view

        var imm : InputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mainView.windowToken, 0)

        // One Typeface is loaded from assets and shared by the three radio buttons.
        // createFromAsset throws if the path does not match a file under assets/fonts.
        val tf = Typeface.createFromAsset(mainActivity.assets, "fonts/SF-Pro-Text-Semibold.ttf")
        var maleRB : AppCompatRadioButton = mainView.findViewById(R.id.radio_male)
        maleRB.setTypeface(tf)

        var femaleRB : AppCompatRadioButton = mainView.findViewById(R.id.radio_female)
        femaleRB.setTypeface(tf)

        var otherRB : AppCompatRadioButton = mainView.findViewById(R.id.radio_other)
        otherRB.setTypeface(tf)

        mainView.findViewById<CustomFontEditText>(R.id.date_of_birth_et).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The lambda captures the local view, which is the same object as mainView. The
                // picker writes the chosen date back into this field.
                val tv = view.findViewById<CustomFontEditText>(R.id.date_of_birth_et)
                Util.onDatePickerClick(tv, mainActivity)
            }

        })

        // The tap only starts validation; nothing goes over the network unless
        // getUserRegistrationFields passes all its checks.
        mainView.findViewById<CustomFontButton>(R.id.submit_btn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                getUserRegistrationFields()
            }
        })

        mainView.findViewById<ImageButton>(R.id.info_btn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.nick_name_info))
            }

        })

        mainView.findViewById<CustomFontTextView>(R.id.terms_and_condition).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                TermsAndConditions.show(mainActivity, "")
            }

        })

        mainView.findViewById<CustomFontTextView>(R.id.sign_in).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                LoginFragment.show(mainActivity)
            }

        })

        mainView.findViewById<CustomFontTextView>(R.id.verify_code).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                CodeVerificationFragment.show(mainActivity)
            }

        })

        return mainView
    }

    /**
     * The checks run in order: password length, password match, terms checkbox, date of birth. The
     * first one that fails shows its dialog and returns, so only one problem is reported per tap.
     * For example, a five-character password with the terms unchecked reports only the length
     * error.
     */
    private  fun getUserRegistrationFields(){
        var firstName = mainView.findViewById<CustomFontEditText>(R.id.full_name_et).text.toString()
        var lastName = mainView.findViewById<CustomFontEditText>(R.id.last_name_et).text.toString()
        var nickname = mainView.findViewById<CustomFontEditText>(R.id.nick_name_et).text.toString()
        var dateOfBirth = mainView.findViewById<CustomFontEditText>(R.id.date_of_birth_et).text.toString()
        var city = mainView.findViewById<CustomFontEditText>(R.id.city_et).text.toString()
        var email = mainView.findViewById<CustomFontEditText>(R.id.email_et).text.toString()
        var password = mainView.findViewById<CustomFontEditText>(R.id.password_et).text.toString()
        var confirmPassword = mainView.findViewById<CustomFontEditText>(R.id.confirm_password_et).text.toString()
        var gender = ""
        var rg = mainView.findViewById<RadioGroup>(R.id.radio_sex)

        // An unselected group (checkedRadioButtonId is -1) falls through to Constant.MALE, the
        // same as choosing male.
        gender = if(rg.checkedRadioButtonId == R.id.radio_female){
            Constant.FEMALE
        }else if (rg.checkedRadioButtonId == R.id.radio_other){
            Constant.OTHER
        }else{
            Constant.MALE
        }

        // Length is counted in characters of any kind. "abc12" has 5 and is rejected, while
        // "abc123" has 6 and passes.
        if(password.length < 6){
            RMPDialog.defaultDialog(mainActivity, getString(R.string.please_enter_6_digits))
            return
        }

        if(password != confirmPassword){
            RMPDialog.defaultDialog(mainActivity, getString(R.string.password_not_match))
            return
        }

        var cb = mainView.findViewById<AppCompatCheckBox>(R.id.temrs_cb)
        if(!cb.isChecked){
            RMPDialog.defaultDialog(mainActivity, getString(R.string.please_check_terms_and_conditions))
            return
        }

        // The names, nickname, city and email are not checked here. Any server-side errors for
        // them come back through the validation branch in setupAPI.
        if(dateOfBirth == ""){
            RMPDialog.defaultDialog(mainActivity, "Please enter date of birth")
            return
        }

        setupAPI(firstName, lastName, nickname, dateOfBirth, city, gender, email, password)
    }

    /**
     * Disabling submit first stops a second tap from posting again while the call is pending. The
     * date text goes through Util.dateToEpoch and is narrowed to Int for the Register model.
     */
    private fun setupAPI(firstname:String, lastname:String, nickname:String, dob:String, city:String, gender:String, email:String, password:String){
        var btn = mainView.findViewById<CustomFontButton>(R.id.submit_btn)
        btn.isEnabled = false
        val apiService = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        val call = apiService.postRegister(Register(firstname, lastname, nickname, Util.dateToEpoch(dob, true).toInt(), city, gender, email, password))
        call.enqueue(object : Callback<Register> {
            override fun onResponse(call: Call<Register>, response: Response<Register>) {
                // The button is re-enabled before the status is examined, so the user can retry
                // whatever the outcome.
                mainView.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
                // Every status other than 200 takes this branch, and the error body is parsed as
                // ErrorMessage; a body that is empty or not JSON reads as one without a message.
                if(response.code() != Constant.OK_CODE){
                    val body = response.errorBody()
                    var emsg = ErrorMessage.from(body) ?: ErrorMessage()

                    // Field messages are listed only when the top-level message equals this exact
                    // text. Any other error body produces no dialog.
                    if (emsg.message == "The given data was invalid."){
                        // Collect the first message of every field that failed validation
                        var message = ""
                        // The order of these checks sets the order of lines in the dialog: email,
                        // nickname, first name, last name, age, gender, city, password. Each
                        // contributes only its first message plus a newline. For example, errors
                        // on email and password produce "<email msg>\n<password msg>\n".
                        if(emsg.errors?.email != null){
                            message += emsg.errors?.email?.first().toString() + "\n"
                        }

                        if(emsg.errors?.nickname != null){
                            message += emsg.errors?.nickname?.first().toString() + "\n"
                        }

                        if(emsg.errors?.first_name != null){
                            message += emsg.errors?.first_name?.first().toString() + "\n"
                        }

                        if(emsg.errors?.last_name != null){
                            message += emsg. errors?.last_name?.first().toString() + "\n"
                        }

                        if(emsg.errors?.age != null){
                            message += emsg.errors?.age?.first().toString() + "\n"
                        }

                        if(emsg.errors?.gender != null){
                            message += emsg.errors?.gender?.first().toString() + "\n"
                        }

                        if(emsg.errors?.city != null){
                            message += emsg.errors?.city?.first().toString() + "\n"
                        }

                        if(emsg.errors?.password != null){
                            message += emsg.errors?.password?.first().toString() + "\n"
                        }

                        // If errors is null or names none of these fields, message stays empty and
                        // the dialog shows no text.
                        RMPDialog.defaultDialog(mainActivity, message)
                    }

                }else{
                    // Only Constant.OK_CODE counts as success. The success dialog is shown and the
                    // screen then moves to code verification.
                    RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.account_creation_successfull))
                    CodeVerificationFragment.show(mainActivity)
                }
            }

            override fun onFailure(call: Call<Register>, t: Throwable) {
                // If the fragment was removed before the failure arrived, the view lookup and
                // dialog are skipped entirely.
                if(isAdded){
                    mainView.findViewById<CustomFontButton>(R.id.submit_btn).isEnabled = true
                    RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.error_mes))
                }
            }

        })
    }

    companion object {
        fun show(activity: FragmentActivity){
            // Each call builds a new instance, so no typed input carries over from an earlier
            // form. It hands the instance to clearPush with two empty strings.
            RegistrationFragment().clearPush(activity, "", "")
        }
    }


}
