/*
 * Follows the app's own routing from SplashScreenActivity, with a StubApiServer started first.
 * After each idle of the main looper, the activity that the current one started, if any, is built
 * from that intent and becomes current. The loop ends when none was started. The texts of the last
 * activity are then printed by walking its view tree, and its decor view is drawn into a bitmap
 * that is saved as PNG before the server stops.
 */
package com.ixrotia.ratemyplate

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrotia.ratemyplate.activity.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubapi.StubApiServer
import java.io.File
import java.time.Duration

/**
 * The start command (see README): the stub API server, then the app from its launcher activity
 * under Robolectric. The app routes itself; the screen it reaches is printed and saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StubApiServer().start()
        var activity: Activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        while (true) {
            // Runs the main-looper tasks that fall due within two seconds of Robolectric's clock,
            // so work posted with a delay can start the next activity before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().visible().get()
        }
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        server.stop()
    }

    private fun print(view: View) {
        // getGlobalVisibleRect is false for a view with no visible part on screen, and then its
        // whole subtree is skipped.
        if (!view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.javaClass.simpleName + ": " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
