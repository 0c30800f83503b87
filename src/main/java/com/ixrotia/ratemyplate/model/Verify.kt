/*
 * Carries a verification code, with or without a password, as a Gson body. The one-argument
 * constructor leaves password null, and message is set only when a reply is read.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Verify {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("verification_code")
    @Expose
    var verification_code: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null

    constructor(verification_code: String) {
        this.verification_code = verification_code
    }

    constructor(verification_code: String, password: String) {
        this.verification_code = verification_code
        this.password = password
    }


}
