package com.ixrotia.ratemyplate

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.BaseFragment
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubapi.StubApiServer
import java.net.InetSocketAddress
import unnamed.RMPManager

/**
 * Runs the app's screens under Robolectric against the stub API server, started once for all tests.
 * Each test makes its own users, so the tests don't depend on each other.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    class User(val email: String, val nickname: String, val password: String, val token: String, val id: Int)

    companion object {
        val server: StubApiServer by lazy { StubApiServer().start() }
        private var serial = 0
        private val http = OkHttpClient()
        private const val BASE = "http://localhost:8000/api/"
    }

    @Before
    fun startServer() {
        server
        Preference.initPreference(RuntimeEnvironment.getApplication())
        RMPManager.profile = null
    }

    /** Lets the main looper run until the condition holds, while replies arrive from the server. */
    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Calls the stub API directly, to set up data a test starts from. */
    fun api(method: String, path: String, body: Any? = null, token: String? = null): JsonObject {
        val json = if (method == "GET") null else RequestBody.create(MediaType.parse("application/json"), Gson().toJson(body ?: emptyMap<String, Any>()))
        val request = Request.Builder().url(BASE + path).method(method, json).header("Accept", "application/json")
        if (token != null) request.header("Authorization", "Bearer $token")
        http.newCall(request.build()).execute().use {
            return Gson().fromJson(it.body()!!.string(), JsonObject::class.java)
        }
    }

    /**
     * Runs the action while every request gets this reply in place of the stub's, as from a
     * failing gateway, then puts the stub back with its data.
     */
    fun behindGateway(status: Int = 502, body: String = "<html><body><h1>502 Bad Gateway</h1></body></html>", action: () -> Unit) {
        server.stop()
        val gateway = HttpServer.create(InetSocketAddress("localhost", 8000), 0)
        gateway.createContext("/") { it.sendResponseHeaders(status, body.length.toLong()); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        gateway.start()
        try { action() } finally { gateway.stop(0); server.start() }
    }

    fun lastCode(): String = Regex("\\b\\d{6}\\b").findAll(server.sentMail.last()).last().value

    /** Registers, verifies and signs in a new user through the API. */
    fun newUser(prefix: String = "user"): User {
        val n = ++serial
        val email = "$prefix$n.${System.nanoTime()}@example.com"
        val nickname = "$prefix$n${System.nanoTime() % 100000}"
        api("POST", "register", mapOf("first_name" to "First", "last_name" to "Last", "nickname" to nickname,
            "age" to 631152000, "city" to "Town", "gender" to "Male", "email" to email, "password" to "secret1"))
        api("POST", "verify", mapOf("verification_code" to lastCode()))
        val login = api("POST", "login", mapOf("email" to email, "password" to "secret1", "log" to "test"))
        return User(email, nickname, "secret1", login["access_token"].asString, login["id"].asInt)
    }

    /** Starts MainActivity signed in as the user, as a remembered login leaves it. */
    fun startMain(user: User): MainActivity {
        Preference.token = user.token
        Preference.userID = user.id
        Preference.rememberMe = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("the first screen") { current(activity) != null }
        return activity
    }

    fun current(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.findFragmentByTag(BaseFragment.CURRENT_FRAGMENT_TAG)

    /** The message of the newest dialog the app showed, or null when there is none. */
    fun dialogMessage(): String? {
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
        return dialog.findViewById<TextView>(R.id.dialog_mess)?.text?.toString()
    }

    /**
     * Runs the action, then waits for a new dialog with a message and returns the newest such
     * message, also when another dialog (a progress dialog) has opened over it.
     */
    fun dialogAfter(action: () -> Unit): String {
        val before = ShadowDialog.getShownDialogs().size
        action()
        val shown = { ShadowDialog.getShownDialogs().drop(before).mapNotNull { it.findViewById<TextView>(R.id.dialog_mess)?.text?.toString() } }
        idleUntil("a dialog") { shown().isNotEmpty() }
        return shown().last()
    }

    /**
     * Runs what the main thread has due, then waits until a reply reaches it and runs that too, for
     * a reply that leaves nothing on screen to wait for.
     */
    fun awaitReply() {
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun <T : View> Fragment.view(id: Int): T = view!!.findViewById(id)
}
