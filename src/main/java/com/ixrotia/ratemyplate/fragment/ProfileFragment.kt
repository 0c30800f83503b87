/*
 * Shows the signed-in user's profile, lets the user edit and save it, and offers account removal.
 * onCreateView inflates the layout, stores it in mainView, starts the asynchronous getProfile load
 * and wires the buttons. The Edit button unlocks the fields through setFieldsFocus(true) and swaps
 * the button rows. Save posts a Profile, and on success reloads through getProfile. Cancel
 * restores values from the cached profile through defaultView. mainActivity and mainView are set
 * at the top of onCreateView, and every other method reads them, so nothing here may run before
 * that. Each successful load or save also updates the shared RMPManager.profile and
 * Preference.email.
 */
package com.ixrotia.ratemyplate.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.adapter.SettingsAdapter
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Profile
import com.ixrotia.ratemyplate.model.ProfileSettings
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.RMPManager

class ProfileFragment : BaseFragment() {
    lateinit var mainActivity: MainActivity
    lateinit var progressDialog: ProgressDialog
    /**
     * Holds the last profile getProfile received, or null until the first successful load;
     * defaultView restores the fields from it.
     */
    private var profile: Profile? = null

    /**
     * The inflated root view, kept so that listeners and network callbacks can look up child views
     * long after onCreateView has returned.
     */
    lateinit var mainView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        mainActivity = activity as MainActivity
        val title = mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title)
        title.text = getString(R.string.nav_profile)
        mainView = view

        (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(mainView.windowToken, 0)


        val semibold = Typeface.createFromAsset(mainActivity.assets, "fonts/SF-Pro-Text-Semibold.ttf")

        mainView.findViewById<AppCompatRadioButton>(R.id.radio_male).typeface = semibold
        mainView.findViewById<AppCompatRadioButton>(R.id.radio_female).typeface = semibold
        mainView.findViewById<AppCompatRadioButton>(R.id.radio_other).typeface = semibold

        val img = ContextCompat.getDrawable(mainActivity, R.drawable.editicon_profile)
        img!!.setColorFilter(ContextCompat.getColor(mainActivity, R.color.rmp_blue), PorterDuff.Mode.SRC_IN)

        // Builds one ProfileSettings per string in the my_profile_settings array, in array order;
        // an empty array gives an empty list and so an empty settings list.
        val list = arrayListOf<ProfileSettings>()
        val settings = mainActivity.resources.getStringArray(R.array.my_profile_settings)

        for (set in settings) {
            val new = ProfileSettings(set)

            list.add(new)
        }

        val layoutManager = LinearLayoutManager(activity)
        // The divider takes the layout manager's orientation, vertical by default, so that the
        // lines fall between rows rather than between columns.
        val mDividerItemDecoration = DividerItemDecoration(
                mainView.findViewById<RecyclerView>(R.id.settings_recycler_view).context,
                layoutManager.orientation)
        mainView.findViewById<RecyclerView>(R.id.settings_recycler_view).addItemDecoration(mDividerItemDecoration)

        mainView.findViewById<RecyclerView>(R.id.settings_recycler_view).setLayoutManager(layoutManager)
        val adapter = SettingsAdapter(activity!!, list)
        mainView.findViewById<RecyclerView>(R.id.settings_recycler_view).adapter = adapter


        // getProfile only enqueues the request and returns, so the next line makes the fields
        // read-only before any data arrives.
        getProfile()
        setFieldsFocus(false)

        // setFieldsFocus disables this view outside edit mode, and a disabled view does not run
        // its click listener, so the date picker opens only while editing.
        mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).setOnClickListener {
            Util.onDatePickerClick(mainView.findViewById(R.id.date_of_birth_et), mainActivity)
        }


        // In edit mode the Edit button turns INVISIBLE, which keeps its layout space, the normal
        // button row is removed, and the Save/Cancel row takes its place.
        mainView.findViewById<ImageButton>(R.id.edit_profile_btn).setOnClickListener {
            Toast.makeText(mainActivity, "Edit profile mode", Toast.LENGTH_LONG).show()

            setFieldsFocus(true)

            mainView.findViewById<ImageButton>(R.id.edit_profile_btn).visibility = View.INVISIBLE
            mainView.findViewById<LinearLayout>(R.id.buttons_layout).visibility = View.GONE
            mainView.findViewById<LinearLayout>(R.id.save_cancel_layout).visibility = View.VISIBLE
        }

        mainView.findViewById<ImageButton>(R.id.delete_account_btn).setOnClickListener {
            deleteAccountDialog()
        }

        // Cancel throws away the edits by reloading the cached profile values, with no network
        // call, and locks the fields again.
        mainView.findViewById<Button>(R.id.cancel_profile).setOnClickListener {

            defaultView()
            setFieldsFocus(false)
        }

        mainView.findViewById<Button>(R.id.save_profile).setOnClickListener {

            val email = mainView.findViewById<CustomFontEditText>(R.id.email_et).text.toString()
            val username = mainView.findViewById<CustomFontEditText>(R.id.nickname_et).text.toString()
            val firstname = mainView.findViewById<CustomFontEditText>(R.id.first_name_et).text.toString()
            val lastname = mainView.findViewById<CustomFontEditText>(R.id.last_name_et).text.toString()
            val city = mainView.findViewById<CustomFontEditText>(R.id.city_et).text.toString()
            // Maps the checked radio button to a gender constant; radio_other gives
            // Constant.OTHER, and radio_male or no selection at all (checked id -1) falls through
            // to Constant.MALE.
            val gender = when {
                mainView.findViewById<RadioGroup>(R.id.radio_sex).checkedRadioButtonId == R.id.radio_female -> Constant.FEMALE
                mainView.findViewById<RadioGroup>(R.id.radio_sex).checkedRadioButtonId == R.id.radio_other -> Constant.OTHER
                else -> Constant.MALE
            }

            // Save stays disabled while the request is in flight, so a second tap cannot send a
            // duplicate; both callbacks re-enable it.
            mainView.findViewById<Button>(R.id.save_profile).isEnabled = false
            progressDialog = ProgressDialog.show(mainActivity, getString(R.string.please_wait), getString(R.string.updating_profile), true)

            val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
            // The date-of-birth text is converted with Util.dateToEpoch and sent as the age field;
            // getProfile turns it back into text with Util.epochToDate.
            val age = Util.dateToEpoch(mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).text.toString(), true).toInt()
            apiInterface.postProfile(Profile(email, username, firstname, lastname, gender, age, city)).enqueue(object : Callback<Profile> {
                override fun onResponse(call: Call<Profile>, response: Response<Profile>) {

                    // The progress dialog is dismissed before the status check, so it closes
                    // whatever code comes back.
                    progressDialog.dismiss()
                    mainView.findViewById<Button>(R.id.save_profile).isEnabled = true

                    // Only a response code equal to Constant.OK_CODE counts as success; any other
                    // code takes the error path.
                    if (response.code() == Constant.OK_CODE) {

                        val mes = response.body()!!.message!!
                        // RMPManager.profile gets the typed values at once, and getProfile then
                        // refetches and overwrites both the fields and the cached profile with the
                        // server's copy.
                        setProfileModel(email, username, firstname, lastname)
                        getProfile()
                         RMPDialog.defaultDialog(mainActivity, mes)

                        // Restores the read-only button layout, the same three visibility settings
                        // that defaultView applies.
                        mainView.findViewById<ImageButton>(R.id.edit_profile_btn).visibility = View.VISIBLE
                        mainView.findViewById<LinearLayout>(R.id.buttons_layout).visibility = View.VISIBLE
                        mainView.findViewById<LinearLayout>(R.id.save_cancel_layout).visibility = View.GONE

                    } else {
                        val error = response.errorBody()
                        // The error body is expected to be JSON shaped like ErrorMessage, and an
                        // OkHttp response body can only be read once. One that is empty or not
                        // JSON reads as no message.
                        val errorMessage = ErrorMessage.from(error)

                        // Field messages are shown only when the server's message text matches
                        // this literal exactly; any other text skips the per-field listing.
                        if (errorMessage?.message == "The given data was invalid.") {

                            // Collect the first validation message of every rejected field
                            var errorsMessage = ""
                            // Fields are checked in a fixed order (email, nickname, first name,
                            // last name, age, gender, city), and only the first message of each is
                            // taken. For example, a rejected email and city give a two-line
                            // dialog, email first.
                            val errors = errorMessage!!.errors!!

                            if (errors.email != null) {
                                errorsMessage += errors.email!!.first() + "\n"
                            }
                            if (errors.nickname != null) {
                                errorsMessage += errors.nickname!!.first() + "\n"
                            }
                            if (errors.first_name != null) {
                                errorsMessage += errors.first_name!!.first() + "\n"
                            }
                            if (errors.last_name != null) {
                                errorsMessage += errors.last_name!!.first() + "\n"
                            }
                            if (errors.age != null) {
                                errorsMessage += errors.age!!.first() + "\n"
                            }
                            if (errors.gender != null) {
                                errorsMessage += errors.gender!!.first() + "\n"
                            }
                            if (errors.city != null) {
                                errorsMessage += errors.city!!.first() + "\n"
                            }
                            RMPDialog.defaultDialog(mainActivity, errorsMessage)

                        } else if (errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                            // An unauthenticated reply sends the user to login; any other error
                            // message leaves the screen as it is with no dialog.
                            mainActivity.startLoginActivity()
                        }
                    }

                    // The fields return to read-only only with the save done; after an error they
                    // stay editable beside Save and Cancel, so the user can correct them.
                    if (response.code() == Constant.OK_CODE) setFieldsFocus(false)
                }

                override fun onFailure(call: Call<Profile>, t: Throwable) {
                    // getString needs the fragment attached to its activity, so the failure dialog
                    // is skipped once the fragment has left it.
                    if (isAdded) {
                        mainView.findViewById<Button>(R.id.save_profile).isEnabled = true
                        progressDialog.dismiss()
                        RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                    }
                }
            })
        }


        return view
    }

    /**
     * Loads the profile with the no-argument postProfile call; on success it caches the body,
     * fills the header and the edit fields, and updates Preference.email and RMPManager.profile.
     */
    private fun getProfile() {

        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        apiInterface.postProfile().enqueue(object : Callback<Profile> {
            override fun onResponse(call: Call<Profile>, response: Response<Profile>) {

                if (response.code() == Constant.OK_CODE) {

                    // The loaded profile, read again after each successful save, is kept so
                    // defaultView can restore these values when editing is cancelled.
                    profile = response.body()!!
                    // The email, nickname, first name and last name are force-unwrapped (here and
                    // at setProfileModel below), so a success body missing any of them throws.
                    val mEmail = profile!!.email!!
                    val username = profile!!.nickname
                    val firstname = profile!!.firstName
                    val lastname = profile!!.lastName

                    // The header's first_name_tv shows the nickname, not the first name.
                    mainView.findViewById<CustomFontTextView>(R.id.first_name_tv).text = username
                    mainView.findViewById<CustomFontTextView>(R.id.registered_year_tv).text = "Registered since ${profile!!.createdYear}"

                    mainView.findViewById<CustomFontEditText>(R.id.first_name_et).setText(firstname)
                    mainView.findViewById<CustomFontEditText>(R.id.last_name_et).setText(lastname)
                    mainView.findViewById<CustomFontEditText>(R.id.nickname_et).setText(username)
                    mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).text = Util.epochToDate(profile!!.age!!)
                    mainView.findViewById<CustomFontEditText>(R.id.city_et).setText(profile!!.city)
                    mainView.findViewById<CustomFontEditText>(R.id.email_et).setText(profile!!.email)

                    Preference.email = mEmail
                    setProfileModel(mEmail, username!!, firstname!!, lastname!!)

                    // Gender constants map back to radio buttons; any value other than FEMALE or
                    // MALE, null included, checks radio_other.
                    if (profile!!.gender == Constant.FEMALE) {
                        mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_female)
                    } else if (profile!!.gender == Constant.MALE) {
                        mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_male)
                    } else {
                        mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_other)
                    }
                } else {
                    val error = response.errorBody()
                    val errorMessage = ErrorMessage.from(error)

                    // The reply can come after the fragment has left its activity, so the
                    // activity reads the string.
                    if (errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                        mainActivity.startLoginActivity()
                    }
                }
            }

            // Network failures show the generic error only while the fragment is attached, for the
            // same getString reason as in the save callback.
            override fun onFailure(call: Call<Profile>, t: Throwable) {
                if (isAdded){
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            }
        })
    }

    /**
     * Switches the fields between read-only and editable. EditTexts need both isFocusable and
     * isFocusableInTouchMode cleared before a tap stops giving them focus and a keyboard. The date
     * view uses isEnabled instead, because it is changed through its click listener, and the radio
     * buttons use isClickable.
     */
    internal fun setFieldsFocus(editable: Boolean) {

        // The nickname stays read-only even in edit mode
        mainView.findViewById<CustomFontEditText>(R.id.first_name_et).isFocusable = editable
        mainView.findViewById<CustomFontEditText>(R.id.last_name_et).isFocusable = editable
        mainView.findViewById<CustomFontEditText>(R.id.nickname_et).isFocusable = false
        mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).isEnabled = editable
        mainView.findViewById<AppCompatRadioButton>(R.id.radio_male).isClickable = editable
        mainView.findViewById<AppCompatRadioButton>(R.id.radio_female).isClickable = editable
        mainView.findViewById<AppCompatRadioButton>(R.id.radio_other).isClickable = editable
        mainView.findViewById<CustomFontEditText>(R.id.city_et).isFocusable = editable
        mainView.findViewById<CustomFontEditText>(R.id.email_et).isFocusable = editable

        mainView.findViewById<CustomFontEditText>(R.id.first_name_et).isFocusableInTouchMode = editable
        mainView.findViewById<CustomFontEditText>(R.id.last_name_et).isFocusableInTouchMode = editable
        mainView.findViewById<CustomFontEditText>(R.id.nickname_et).isFocusableInTouchMode = false
        mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).isFocusableInTouchMode = editable
        mainView.findViewById<CustomFontEditText>(R.id.city_et).isFocusableInTouchMode = editable
        mainView.findViewById<CustomFontEditText>(R.id.email_et).isFocusableInTouchMode = editable
    }

    /**
     * Puts the cached profile back into the fields and restores the read-only button layout; it
     * fills the views the same way getProfile does, with no request.
     */
    private fun defaultView() {

        // Before the first successful load there is nothing to restore, so no view changes, the
        // button rows included.
        if (profile == null) {
            return
        }

        mainView.findViewById<CustomFontTextView>(R.id.first_name_tv).text = profile!!.nickname
        mainView.findViewById<CustomFontTextView>(R.id.registered_year_tv).text = "Registered since ${profile!!.createdYear}"

        mainView.findViewById<CustomFontEditText>(R.id.first_name_et).setText(profile!!.firstName)
        mainView.findViewById<CustomFontEditText>(R.id.last_name_et).setText(profile!!.lastName)
        mainView.findViewById<CustomFontEditText>(R.id.nickname_et).setText(profile!!.nickname)
        mainView.findViewById<CustomFontTextView>(R.id.date_of_birth_et).text = Util.epochToDate(profile!!.age!!)
        mainView.findViewById<CustomFontEditText>(R.id.city_et).setText(profile!!.city)
        mainView.findViewById<CustomFontEditText>(R.id.email_et).setText(profile!!.email)

        if (profile!!.gender == Constant.FEMALE) {
            mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_female)
        } else if (profile!!.gender == Constant.MALE) {
            mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_male)
        } else {
            mainView.findViewById<RadioGroup>(R.id.radio_sex).check(R.id.radio_other)
        }

        mainView.findViewById<ImageButton>(R.id.edit_profile_btn).visibility = View.VISIBLE
        mainView.findViewById<LinearLayout>(R.id.buttons_layout).visibility = View.VISIBLE
        mainView.findViewById<LinearLayout>(R.id.save_cancel_layout).visibility = View.GONE
    }

    /**
     * Asks for confirmation. On Delete it clears the stored preferences, opens AccountActivity and
     * finishes MainActivity; Cancel only closes the dialog.
     */
    private fun deleteAccountDialog() {

        val builder = AlertDialog.Builder(mainActivity)
        builder.setPositiveButton(mainActivity.getString(R.string.delete)) { _, _ ->
            Preference.clearPreference()
            mainActivity.startActivity(Intent(mainActivity, AccountActivity::class.java))
            mainActivity.finish()
        }
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), null)

        // The message view is inflated from dialog_message and attached with setView after
        // create(), which still takes effect because it happens before show().
        val layout = mainActivity.layoutInflater.inflate(R.layout.dialog_message, null)
        builder.setTitle(getString(R.string.delete_account_confirmation))
        layout.findViewById<CustomFontTextView>(R.id.dialog_mess).text = getString(R.string.delete_account_confirmation_mes)
        val alert = builder.create()
        alert.setView(layout)
        alert.show()
    }

    /**
     * Stores a partial Profile in the shared RMPManager.profile: empty gender and city and age 0
     * fill the fields it does not receive.
     */
    internal fun setProfileModel(email: String, username: String, firstname: String, lastname: String) {
        val new = Profile(email, username, firstname, lastname, "", 0, "")
        RMPManager.profile = new
    }

    companion object {


        /**
         * Creates a new ProfileFragment and passes it, with the profile title and an empty string,
         * to BaseFragment's clearPush.
         */
        fun show(activity: FragmentActivity) {
            val fragment = ProfileFragment()
            val title = activity.getString(R.string.nav_profile)
            fragment.clearPush(activity, title, "")
        }

    }
}
