/*
 * Shows the splash layout for splashTime milliseconds, then loads preferences and opens the next
 * screen. It finishes itself so that back does not return to it.
 */
package com.ixrotia.ratemyplate.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.data.Preference

class SplashScreenActivity : AppCompatActivity() {

    private var splashTime = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        Handler().postDelayed({
            Preference.initPreference(this@SplashScreenActivity)
            // A non-empty token goes to MainActivity. An empty token goes to WelcomeActivity on
            // first load and to AccountActivity otherwise.
            val intent = if(Preference.token == "") {
                if(Preference.isFirstLoad){
                    Intent(this@SplashScreenActivity, WelcomeActivity::class.java)
                }else{
                    Intent(this@SplashScreenActivity,  AccountActivity::class.java)
                }
            }else {
                Intent(this@SplashScreenActivity, MainActivity::class.java)
            }
            startActivity(intent)
            finish()
        }, splashTime.toLong())
    }
}
