/*
 * Robolectric tests that drive the account screens end to end against the stub API: registration,
 * code verification, sign-in, password reset, the terms page, and how MainActivity treats a stored
 * token. Each test types into the current fragment's fields, taps a button, and compares the
 * message of the dialog that follows, so the assertions follow the app's order of checks.
 * behindGateway swaps the stub for a server that fails every request, to reach the error branches.
 * idleUntil waits for replies that arrive off the main thread.
 */
package com.ixrotia.ratemyplate

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import com.ixrotia.ratemyplate.activity.AccountActivity
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.CodeVerificationFragment
import com.ixrotia.ratemyplate.fragment.LoginFragment
import com.ixrotia.ratemyplate.fragment.PasswordCodeVerificationFragment
import com.ixrotia.ratemyplate.fragment.RegistrationFragment
import com.ixrotia.ratemyplate.fragment.ResetPasswordFragment
import com.ixrotia.ratemyplate.fragment.TermsAndConditions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {

    /**
     * Set by startAccount, which each test must call before type or tap.
     */
    private lateinit var account: AccountActivity

    private fun startAccount(): AccountActivity {
        // Set before the activity is built, so it is in place when the activity starts.
        Preference.isFirstLoad = false
        account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        return account
    }

    /**
     * Writes into a field of whatever fragment is current, so it fails if that fragment has no
     * view with the id.
     */
    private fun type(id: Int, text: String) = current(account)!!.view<EditText>(id).setText(text)

    /**
     * Clicks and returns the newest dialog message shown after the click, waiting until one
     * appears.
     */
    private fun tap(id: Int): String = dialogAfter { current(account)!!.view<android.view.View>(id).performClick() }

    private fun string(id: Int) = account.getString(id)

    @Test
    fun registerChecksLocallyThenListsServerErrorsAndOpensVerification() {
        // The e-mail of this user is already registered, so the form passes its local checks and
        // then gets the server's duplicate-email error.
        val taken = newUser()
        startAccount()
        type(R.id.full_name_et, "Ann")
        type(R.id.last_name_et, "Lee")
        type(R.id.nick_name_et, "ann" + System.nanoTime())
        type(R.id.city_et, "Town")
        type(R.id.email_et, taken.email)
        type(R.id.password_et, "abc")
        type(R.id.confirm_password_et, "abc")
        // The local checks fail one at a time in this order: password length, password match,
        // terms box, birth date. Each step fixes one check to reach the next.
        assertEquals(string(R.string.please_enter_6_digits), tap(R.id.submit_btn))
        type(R.id.password_et, "secret1")
        assertEquals(string(R.string.password_not_match), tap(R.id.submit_btn))
        type(R.id.confirm_password_et, "secret1")
        assertEquals(string(R.string.please_check_terms_and_conditions), tap(R.id.submit_btn))
        current(account)!!.view<CheckBox>(R.id.temrs_cb).isChecked = true
        assertEquals("Please enter date of birth", tap(R.id.submit_btn))

        // The picker's month is zero-based, so (1990, 0, 15) shows as 15/01/1990 in the dd/MM/yyyy
        // format.
        current(account)!!.view<EditText>(R.id.date_of_birth_et).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1990, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the picked date") { !picker.isShowing }
        assertEquals("15/01/1990", current(account)!!.view<EditText>(R.id.date_of_birth_et).text.toString())

        // A single server error comes back with a trailing newline.
        assertEquals("The email has already been taken.\n", tap(R.id.submit_btn))
        // A 500 with a JSON message is sent here. The test waits only for the submit button to
        // come back, then checks that the form is still current.
        behindGateway(500, """{"message":"Server Error"}""") {
            current(account)!!.view<android.view.View>(R.id.submit_btn).performClick()
            idleUntil("the form back") { current(account)!!.view<android.view.View>(R.id.submit_btn).isEnabled }
        }
        assertTrue(current(account) is RegistrationFragment)
        // A fresh address lets registration succeed and move on to verification.
        type(R.id.email_et, "ann${System.nanoTime()}@example.com")
        assertEquals(string(R.string.account_creation_successfull), tap(R.id.submit_btn))
        assertTrue(current(account) is CodeVerificationFragment)
    }

    @Test
    fun verifyCodeRefusesAWrongCodeThenLeadsToSignIn() {
        // Registers through the API without verifying, so the code the stub mailed is still
        // unused.
        val email = "new${System.nanoTime()}@example.com"
        api("POST", "register", mapOf("first_name" to "A", "last_name" to "B", "nickname" to "n${System.nanoTime()}",
            "age" to 631152000, "city" to "C", "gender" to "Other", "email" to email, "password" to "secret1"))
        val code = lastCode()
        startAccount()
        current(account)!!.view<android.view.View>(R.id.verify_code).performClick()
        assertTrue(current(account) is CodeVerificationFragment)

        assertEquals("The verification field is required.", tap(R.id.verify_btn))
        // A six-digit code that differs from the real one, so the server must reject it.
        type(R.id.verify_code_et, if (code == "000000") "111111" else "000000")
        assertEquals("The verification code is invalid or has expired.", tap(R.id.verify_btn))
        // The gateway's HTML 502 body carries no message, so the fragment falls back to the
        // generic error string.
        behindGateway { assertEquals(string(R.string.error_mes), tap(R.id.verify_btn)) }
        type(R.id.verify_code_et, code)
        assertTrue(tap(R.id.verify_btn).contains("verified"))
        // LoginFragment appears only after the queued back-stack pops run on the main looper.
        idleUntil("the sign-in screen") { current(account) is LoginFragment }
        // An API sign-in with the same credentials shows that the account is now verified.
        assertTrue(api("POST", "login", mapOf("email" to email, "password" to "secret1")).has("access_token"))
    }

    @Test
    fun signInChecksFieldsRefusesAWrongPasswordAndStoresTheLogin() {
        val user = newUser()
        startAccount()
        current(account)!!.view<android.view.View>(R.id.sign_in).performClick()
        assertTrue(current(account) is LoginFragment)

        // With both fields empty, both validation strings are joined into one message.
        assertEquals(string(R.string.val_email_username) + string(R.string.val_password), tap(R.id.sign_in_btn))
        type(R.id.email_or_nickname_et, user.nickname)
        type(R.id.password_et, "wrong-password")
        assertEquals(string(R.string.login_failed), tap(R.id.sign_in_btn))

        type(R.id.password_et, user.password)
        current(account)!!.view<CheckBox>(R.id.remember_me_cb).isChecked = true
        current(account)!!.view<android.view.View>(R.id.sign_in_btn).performClick()
        // A successful sign-in finishes AccountActivity and starts MainActivity.
        idleUntil("MainActivity") { account.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(account)!!.component!!.className)
        assertEquals(user.id, Preference.userID)
        // The stored token must reach the profile of the same user on the server.
        assertEquals(user.id, api("POST", "profile", token = Preference.token)["id"].asInt)
        assertTrue(Preference.rememberMe)
        assertTrue(Preference.isLogin)
    }

    @Test
    fun forgotPasswordSendsACodeChecksTheFormAndTheNewPasswordSignsIn() {
        val user = newUser()
        startAccount()
        // Pushed directly to reach the forgot-password link.
        LoginFragment.show(account)
        current(account)!!.view<android.view.View>(R.id.forgot_password).performClick()
        assertTrue(current(account) is ResetPasswordFragment)
        type(R.id.reset_password_et, user.email)
        assertEquals(string(R.string.verification_email_has_been_sent), tap(R.id.reset_btn))
        assertTrue(current(account) is PasswordCodeVerificationFragment)

        // The reset form checks its fields in this order: code, password presence, password
        // length, password match.
        assertEquals("The verification field is required.", tap(R.id.verify_btn))
        type(R.id.verify_code_et, lastCode())
        assertEquals("The password fields are required.", tap(R.id.verify_btn))
        type(R.id.password, "abc")
        type(R.id.confirm_password, "abc")
        assertEquals(string(R.string.please_enter_6_digits), tap(R.id.verify_btn))
        type(R.id.password, "newpass1")
        type(R.id.confirm_password, "newpass2")
        assertEquals(string(R.string.password_not_match), tap(R.id.verify_btn))
        type(R.id.confirm_password, "newpass1")
        // With a valid form, the failing gateway yields the generic error, and the same tap then
        // succeeds against the stub.
        behindGateway { assertEquals(string(R.string.error_mes), tap(R.id.verify_btn)) }
        assertTrue(tap(R.id.verify_btn).contains("updated"))
        idleUntil("the sign-in screen") { current(account) is LoginFragment }

        type(R.id.email_or_nickname_et, user.email)
        type(R.id.password_et, "newpass1")
        current(account)!!.view<android.view.View>(R.id.sign_in_btn).performClick()
        idleUntil("MainActivity") { account.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(account)!!.component!!.className)
    }

    @Test
    fun termsOpenFromRegistrationOverTheForm() {
        startAccount()
        current(account)!!.view<android.view.View>(R.id.terms_and_condition).performClick()
        // The WebView's last loaded URL shows which asset file the page opened.
        val terms = current(account) as TermsAndConditions
        val page = terms.view<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/terms_and_conditions.html", shadowOf(page).lastLoadedUrl)
        // Back pops the terms page. executePendingTransactions applies that pop now, so the
        // registration form is current again.
        account.onBackPressed()
        account.supportFragmentManager.executePendingTransactions()
        assertTrue(current(account) is RegistrationFragment)
    }

    @Test
    fun aRefusedFirstLoadSendsAnUnknownTokenToSignInAndAnErrorPageOnlyClosesTheWait() {
        // An unknown token with rememberMe set. With the gateway failing, MainActivity only closes
        // its wait dialog and stays open.
        Preference.isFirstLoad = false
        Preference.token = "unknown-token"
        Preference.rememberMe = true
        behindGateway {
            val down = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil("the wait closed") { !ShadowDialog.getLatestDialog().isShowing }
            assertFalse(down.isFinishing)
        }
        // Against the stub the token is refused, so MainActivity clears it, sets isFirstLoad and
        // starts AccountActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("the sign-in screen") { main.isFinishing }
        assertEquals(AccountActivity::class.java.name, nextStarted(main)!!.component!!.className)
        assertEquals("", Preference.token)
        assertTrue(Preference.isFirstLoad)
    }

    /**
     * rememberMe isn't set here. The token survives a configuration change but is cleared once the
     * activity is destroyed.
     */
    @Test
    fun aSessionWithoutRememberMeOutlivesARotationButNotTheScreen() {
        val user = newUser()
        Preference.token = user.token
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("the first screen") { current(main.get()) != null }
        // The orientation change recreates the activity, and the token must still be stored
        // afterwards.
        main.configurationChange(Configuration(main.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(user.token, Preference.token)
        main.pause().stop().destroy()
        assertEquals("", Preference.token)
    }
}
