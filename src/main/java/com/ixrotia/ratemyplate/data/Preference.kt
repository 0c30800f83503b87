/*
 * Keeps login and onboarding state in one private SharedPreferences file, exposed as typed
 * properties on a singleton. initPreference must run before any other member, because every getter
 * and setter dereferences the stored preferences with !! and throws a NullPointerException
 * otherwise. Each setter opens its own editor and applies asynchronously, and each getter falls
 * back to a default when its key is missing.
 */
package com.ixrotia.ratemyplate.data

import android.content.Context
import android.content.SharedPreferences

object Preference{
    private const val PREFERENCE = "prefs"

    // preference variable
    private const val FIRST_LOAD = "first_load"
    private const val IS_LOGIN = "is_login"
    private const val TOKEN = "token"
    private const val USER_ID = "user_id"
    private const val REMEMBER_ME = "remember_me"
    private const val EMAIL = "email"

    private var mSharedPreferences: SharedPreferences? = null
    /**
     * Used only as a temporary by each setter and overwritten on every write.
     */
    private var mEditor: SharedPreferences.Editor? = null

    /**
     * MODE_PRIVATE keeps the file readable only by this app; calling this again just reopens the
     * same named file.
     */
    fun initPreference(context: Context){
        mSharedPreferences = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
    }

    /**
     * Removes every key, so afterwards isFirstLoad reads true again and userID reads -1.
     */
    fun clearPreference(){
        mSharedPreferences!!.edit().clear().apply()
    }

    /**
     * Defaults to true, so a fresh install counts as a first load until the flag is set to false.
     */
    var isFirstLoad: Boolean
        get() = mSharedPreferences!!.getBoolean(FIRST_LOAD, true)
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putBoolean(FIRST_LOAD, data)
            mEditor!!.apply()
        }

    var isLogin: Boolean
        get() = mSharedPreferences!!.getBoolean(IS_LOGIN, false)
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putBoolean(IS_LOGIN, data)
            mEditor!!.apply()
        }

    /**
     * A missing token falls back to the default argument, and the trailing !! turns a null return
     * into an exception.
     */
    var token: String
        get() = mSharedPreferences!!.getString(TOKEN, "")!!
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putString(TOKEN, data)
            mEditor!!.apply()
        }

    /**
     * Reads -1 when no user id has been stored.
     */
    var userID: Int
        get() = mSharedPreferences!!.getInt(USER_ID, -1)
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putInt(USER_ID, data)
            mEditor!!.apply()
        }

    var rememberMe: Boolean
        get() = mSharedPreferences!!.getBoolean(REMEMBER_ME, false)
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putBoolean(REMEMBER_ME, data)
            mEditor!!.apply()
        }

    var email: String
        get() = mSharedPreferences!!.getString(EMAIL, "")!!
        set(data) {
            mEditor = mSharedPreferences!!.edit()
            mEditor!!.putString(EMAIL, data)
            mEditor!!.apply()
        }
}
