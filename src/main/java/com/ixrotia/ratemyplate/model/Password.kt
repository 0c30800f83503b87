/*
 * Gson body that holds only the address, sent under the key email.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Password {
    @SerializedName("email")
    @Expose
    var email: String? = null

    constructor(email: String) {
        this.email = email
    }
}
