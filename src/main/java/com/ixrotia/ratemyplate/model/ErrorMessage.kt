/*
 * Gson model of an error response: a top-level error and message plus per-field validation
 * messages. The companion parser turns a raw OkHttp error body into this model.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody

/**
 * @class-type: Model Class
 * */

class ErrorMessage {

    @SerializedName("error")
    @Expose
    var error: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null


    @SerializedName("errors")
    @Expose
    var errors: Errors? = null

    /**
     * Each call builds a new Gson and reads the body with string(), which consumes it, so the body
     * cannot be read again afterwards. Only JsonSyntaxException is caught.
     */
    companion object {
        /**
         * The error body read as an ErrorMessage, or null for a missing or empty body or one that
         * is not JSON (an error page).
         */
        fun from(body: ResponseBody?): ErrorMessage? =
            try { Gson().fromJson(body?.string(), ErrorMessage::class.java) } catch (e: JsonSyntaxException) { null }
    }

    /**
     * Validation messages keyed by form field, each a list because one field may fail several
     * rules; fields absent from the JSON stay null.
     */
    class Errors {

        @SerializedName("first_name")
        @Expose
        var first_name: List<String>? = null

        @SerializedName("last_name")
        @Expose
        var last_name: List<String>? = null

        @SerializedName("email")
        @Expose
        var email: List<String>? = null

        @SerializedName("password")
        @Expose
        var password: List<String>? = null

        @SerializedName("city")
        @Expose
        var city: List<String>? = null

        @SerializedName("gender")
        @Expose
        var gender: List<String>? = null

        @SerializedName("nickname")
        @Expose
        var nickname: List<String>? = null

        @SerializedName("age")
        @Expose
        var age: List<String>? = null

    }

}
