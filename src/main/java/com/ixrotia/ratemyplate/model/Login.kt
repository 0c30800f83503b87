/*
 * Gson model used both to send login credentials and to read the token response.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @class-type: Model Class
 *
 * */

class Login {

    /**
     * The only constructor takes the credentials to send; the token fields are never assigned in
     * code and are filled only when Gson deserializes a response.
     */
    constructor(email: String, password: String, log: String) {
        this.email = email
        this.password = password
        this.log = log
    }

    @SerializedName("password")
    @Expose
    var password: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("log")
    @Expose
    var log: String? = null

    @SerializedName("access_token")
    @Expose
    val accessToken: String? = null

    @SerializedName("token_type")
    @Expose
    val tokenType: String? = null

    @SerializedName("expires_in")
    @Expose
    val expiresIn: Int? = null

    @SerializedName("id")
    @Expose
    val id: Int? = null

}
