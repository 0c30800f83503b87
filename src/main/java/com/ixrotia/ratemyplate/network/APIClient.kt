package com.ixrotia.ratemyplate.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.data.Preference
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {

    /**
     * A Retrofit on the base URL setting (R.string.base_url). The stored token, when there is one,
     * goes with every request, and the callbacks run on the main thread.
     */
    fun getClient(context: Context): Retrofit {
        Preference.initPreference(context)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Preference.token
            val request = chain.request().newBuilder()
            if (token != "") request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }.build()
        val mainHandler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainHandler.post(it) }
            .build()
    }
}
