/*
 * Drives the profile tab of MainActivity under Robolectric, and the screens that its settings list
 * opens, each test with a fresh user from newUser. A test reaches the tab through openProfile,
 * which sets the shared main and profile fields that the helpers read, so it has to run first
 * except where a test sets main itself. The helpers click views found by id, type into EditTexts
 * and read back texts, visibility and the checked radio id, and the tests compare these with
 * expected values and with what dialogAfter and nextStarted return. Effects on the server side are
 * checked apart from the screen through api calls made with the user's token or new password.
 */
package com.ixrotia.ratemyplate

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.AboutFragment
import com.ixrotia.ratemyplate.fragment.ModerationFragment
import com.ixrotia.ratemyplate.fragment.PasswordCodeVerificationFragment
import com.ixrotia.ratemyplate.fragment.PrivatePolicyFragment
import com.ixrotia.ratemyplate.fragment.ProfileFragment
import com.ixrotia.ratemyplate.fragment.ResetPasswordFragment
import com.ixrotia.ratemyplate.fragment.TermsAndConditions
import com.ixrotia.ratemyplate.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ProfileTest : AppTest() {

    /**
     * Set by the first openProfile of a test or by the test itself; JUnit makes a new instance for
     * each test method, so every test starts with it uninitialised.
     */
    private lateinit var main: MainActivity
    /**
     * The fragment captured by the latest openProfile; controls and fields read from it, so they
     * fail until openProfile has run.
     */
    private lateinit var profile: ProfileFragment

    /**
     * Reuses main once it is set, so a second call in the same test only reselects the profile tab
     * of the same activity. The wait on the e-mail field keeps profile from being taken before the
     * user's data is on screen.
     */
    private fun openProfile(user: User) {
        if (!::main.isInitialized) main = startMain(user)
        main.view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        idleUntil("the loaded profile") { text(current(main)!!, R.id.email_et) == user.email }
        profile = current(main) as ProfileFragment
    }

    private fun text(f: Fragment, id: Int) = f.view<TextView>(id).text.toString()

    private fun type(f: Fragment, id: Int, value: String) = f.view<EditText>(id).setText(value)

    private fun tap(f: Fragment, id: Int) = f.view<View>(id).performClick()

    /** Visibility of the edit button, of the delete button's layout and of save and cancel. */
    private fun controls() = listOf(R.id.edit_profile_btn, R.id.buttons_layout, R.id.save_cancel_layout).map { profile.view<View>(it).visibility }

    /**
     * The order matters to the tests: 0 first_name_tv, 1 registered_year_tv, 2 first name, 3 last
     * name, 4 nickname, 5 date of birth, 6 city, 7 e-mail, then the checked radio id as a string,
     * so an edit to Ann, Paris and female differs from the loaded list only at indices 2, 6 and 8.
     */
    private fun fields() = listOf(R.id.first_name_tv, R.id.registered_year_tv, R.id.first_name_et, R.id.last_name_et,
        R.id.nickname_et, R.id.date_of_birth_et, R.id.city_et, R.id.email_et).map { text(profile, it) } +
        profile.view<RadioGroup>(R.id.radio_sex).checkedRadioButtonId.toString()

    /**
     * Measuring and laying out the list by hand makes it bind view holders for its rows;
     * findViewHolderForAdapterPosition gives null for a position without one, and the !! would
     * then throw. The return is whatever fragment is current after the click, which stays the old
     * one when the row only shows a dialog or starts an intent.
     */
    private fun row(i: Int): Fragment? {
        val list = profile.view<RecyclerView>(R.id.settings_recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return current(main)
    }

    /**
     * Running the pending transactions applies the back navigation before the next assertion reads
     * the current fragment or the toolbar title.
     */
    private fun back() {
        main.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
    }

    /** The e-mail intent inside the chooser the app started last. */
    private fun mail(): Intent = nextStarted(main)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun profileShowsEditsCancelsSavesWithErrorsAndDeletesTheAccount() {
        val user = newUser()
        val other = newUser()
        openProfile(user)
        // Expected values in fields() order; the year is the current one because the user is
        // registered during the test, and the birth date is formatted in the default time zone.
        val loaded = listOf(user.nickname, "Registered since ${Calendar.getInstance().get(Calendar.YEAR)}", "First", "Last",
            user.nickname, SimpleDateFormat("dd/MM/yyyy").format(Date(631152000000)), "Town", user.email, R.id.radio_male.toString())
        assertEquals(loaded, fields())

        tap(profile, R.id.edit_profile_btn)
        // While editing, the edit button is INVISIBLE, the delete layout GONE and save/cancel
        // VISIBLE; Cancel later reverses all three.
        assertEquals(listOf(View.INVISIBLE, View.GONE, View.VISIBLE), controls())
        assertTrue(profile.view<View>(R.id.first_name_et).isFocusable)
        type(profile, R.id.first_name_et, "Changed")
        profile.view<RadioGroup>(R.id.radio_sex).check(R.id.radio_female)
        // Cancel has to discard both the typed first name and the changed gender, so the fields
        // equal the loaded list again.
        tap(profile, R.id.cancel_profile)
        assertEquals(loaded, fields())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), controls())

        tap(profile, R.id.edit_profile_btn)
        type(profile, R.id.email_et, other.email)
        // The expected text is the message Api.accountFields gives for an e-mail that another user
        // already holds, followed by a newline.
        assertEquals("The email has already been taken.\n", dialogAfter { tap(profile, R.id.save_profile) })
        assertTrue("fields stay editable to correct them", profile.view<View>(R.id.email_et).isFocusable)
        behindGateway {
            tap(profile, R.id.save_profile)
            // The save button being enabled again is what marks this request as finished.
            idleUntil("the form back") { profile.view<View>(R.id.save_profile).isEnabled }
        }
        // Cancel then Edit drops the taken e-mail typed above, so the next save sends the user's
        // own address, which Api.accountFields lets through because it compares only against other
        // users.
        tap(profile, R.id.cancel_profile)
        tap(profile, R.id.edit_profile_btn)
        type(profile, R.id.first_name_et, "Ann")
        type(profile, R.id.city_et, "Paris")
        profile.view<RadioGroup>(R.id.radio_sex).check(R.id.radio_female)
        assertEquals("Your profile has been updated.", dialogAfter { tap(profile, R.id.save_profile) })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), controls())
        // Reads the stored profile back through the API; the keys are those that Api.profileJson
        // writes, and gender comes back as the word Female, one of Api's GENDERS.
        val saved = api("POST", "profile", token = user.token)
        assertEquals(listOf("Ann", "Paris", "Female", user.email), listOf("first_name", "city", "gender", "email").map { saved[it].asString })
        // Once the profile is read again after the save, Edit then Cancel puts back the saved values.
        val kept = loaded.toMutableList().apply { this[2] = "Ann"; this[6] = "Paris"; this[8] = R.id.radio_female.toString() }
        idleUntil("the saved values kept") { tap(profile, R.id.edit_profile_btn); tap(profile, R.id.cancel_profile); fields() == kept }

        assertEquals(main.getString(R.string.delete_account_confirmation_mes), dialogAfter { tap(profile, R.id.delete_account_btn) })
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(AccountActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("", Preference.token)
    }

    /**
     * Settings rows by adapter position: 0 About, 1 support mail, 2 privacy policy, 3 terms, 4
     * password reset, 6 log out; row 5 is covered by the moderation test.
     */
    @Test
    fun settingsRowsOpenTheirScreensInOrderAndLogOut() {
        val user = newUser()
        openProfile(user)
        val title = main.view<TextView>(R.id.toolbar_title)

        assertTrue(row(0) is AboutFragment)
        assertEquals(main.getString(R.string.about_app), title.text.toString())
        tap(current(main)!!, R.id.info_email)
        assertEquals(Uri.parse("mailto:" + main.getString(R.string.about_the_app_message_3)), mail().data)
        back()
        assertEquals(main.getString(R.string.nav_profile), title.text.toString())

        // Row 1 opens no screen, so only the chooser that it starts is checked.
        row(1)
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("mailto:" + main.getString(R.string.rate_my_plate_support_email)), mail().let { it.action to it.data })
        for ((i, page) in listOf(2 to "privacy_policy.html", 3 to "terms_and_conditions.html")) {
            val web = row(i) as TermsAndConditions
            // Both rows have to cast to TermsAndConditions, and only row 2 may be a
            // PrivatePolicyFragment.
            assertEquals(i == 2, web is PrivatePolicyFragment)
            // lastLoadedUrl comes from Robolectric's WebView shadow, which records the loaded URL.
            assertEquals("file:///android_asset/$page", shadowOf(web.view<WebView>(R.id.web_view)).lastLoadedUrl)
            back()
        }

        val reset = row(4) as ResetPasswordFragment
        assertEquals(user.email, text(reset, R.id.reset_password_et))
        assertFalse(reset.view<View>(R.id.reset_password_et).isEnabled)
        assertEquals(main.getString(R.string.verification_email_has_been_sent), dialogAfter { tap(reset, R.id.reset_btn) })
        val verify = current(main) as PasswordCodeVerificationFragment
        // Api.resetPassword removes the user's older reset codes before it mails a new one, so the
        // latest code is the only live one; newpass1 passes the six-character minimum of
        // Api.updatePassword.
        type(verify, R.id.verify_code_et, lastCode())
        type(verify, R.id.password, "newpass1")
        type(verify, R.id.confirm_password, "newpass1")
        assertTrue(dialogAfter { tap(verify, R.id.verify_btn) }.contains("updated"))
        assertTrue(api("POST", "login", mapOf("email" to user.email, "password" to "newpass1")).has("access_token"))
        // A reply that comes after the user has left the screen changes nothing there.
        tap(row(4)!!, R.id.reset_btn)
        idleUntil("the code screen") { current(main) is PasswordCodeVerificationFragment }
        val left = current(main)!!
        listOf(R.id.verify_code_et to lastCode(), R.id.password to "newpass2", R.id.confirm_password to "newpass2").forEach { type(left, it.first, it.second) }
        tap(left, R.id.verify_btn)
        // Leaving before the reply is handled leaves the screen nothing to update; the login with
        // newpass2 afterwards checks that the server still applied the change.
        back()
        awaitReply()
        assertTrue(api("POST", "login", mapOf("email" to user.email, "password" to "newpass2")).has("access_token"))

        // main is already set here, so this only reselects the profile tab and refreshes profile
        // for the row lookup.
        openProfile(user)
        assertEquals(main.getString(R.string.logout_account), dialogAfter { row(6) })
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(AccountActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertEquals("", Preference.token)
    }

    @Test
    fun aRefusedProfileLoadThatComesAfterLeavingTheScreenStillLeadsToSignIn() {
        main = startMain(newUser())
        // The tab goes to profile and straight on to search, so the refused profile reply arrives
        // after the profile screen is gone; the body is the refusal text of Api.authenticate.
        behindGateway(401, """{"message":"Unauthenticated."}""") {
            main.view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
            main.view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_search
            idleUntil("sign-in") { main.isFinishing }
        }
    }

    @Test
    fun moderationRequestShowsItsNoticeNamesEmptyFieldsAndStartsTheEmail() {
        val user = newUser()
        main = startMain(user)
        // Keeping the latest dialog lets an identity check show that submitting opened no new one.
        val before = ShadowDialog.getLatestDialog()
        // Opened before any profile has been loaded in this activity.
        ModerationFragment.show(main)
        tap(current(main)!!, R.id.submit_btn)
        assertTrue("no profile: the bare form, no notice", ShadowDialog.getLatestDialog() === before && nextStarted(main) == null)
        back()

        openProfile(user)
        assertEquals(main.getString(R.string.moderation_message), dialogAfter { row(5) })
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val form = current(main) as ModerationFragment
        // The full name from the loaded profile on one line and the e-mail on the next.
        val contact = "First Last\n${user.email}"
        assertEquals(listOf(user.nickname, contact), listOf(text(form, R.id.username_tv), text(form, R.id.contact_details_tv)))
        type(form, R.id.moderation_pn_et, "0123 456")
        type(form, R.id.moderation_location_et, "Main Street")
        // With only phone and location filled, the expected dialog joins three messages with no
        // separator: the general prompt, then the one for the specific review, then the one for
        // the reason.
        assertEquals(listOf(R.string.val_please_enter_ff, R.string.val_mod_specific_review, R.string.val_mod_reason).joinToString("") { main.getString(it) },
            dialogAfter { tap(form, R.id.submit_btn) })

        type(form, R.id.moderation_specific_review_et, "The review of AB123")
        type(form, R.id.moderation_reason_et, "It names me")
        tap(form, R.id.submit_btn)
        val mail = mail()
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(Uri.parse("mailto:" + main.getString(R.string.rate_my_plate_mail)), mail.data)
        assertEquals(main.getString(R.string.email_subject, user.nickname), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(main.getString(R.string.email_body, Util.dateNow, Util.timeNow, user.nickname, contact, "0123 456",
            "The review of AB123", "Main Street", "It names me"), body)
    }
}
