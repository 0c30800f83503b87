/*
 * Serves as a sign-up request body and as a simple reply holder. The long constructor fills the
 * personal and login fields sent to the server, and the one-argument constructor sets only
 * message. Each field maps to a snake_case JSON key and defaults to null.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Register {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("first_name")
    @Expose
    var firstName: String? = null

    @SerializedName("last_name")
    @Expose
    var lastName: String? = null

    @SerializedName("nickname")
    @Expose
    var nickname: String? = null

    @SerializedName("age")
    @Expose
    var age: Int? = null

    @SerializedName("city")
    @Expose
    var city: String? = null

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null

    constructor(firstName: String, lastName: String, nickname: String, dateOfBirth: Int, city: String, gender: String, email: String, password: String) {
        this.firstName = firstName
        this.lastName = lastName
        this.nickname = nickname
        // The dateOfBirth argument is stored in age and is sent under the age key.
        this.age = dateOfBirth
        this.city = city
        this.gender = gender
        this.email = email
        this.password = password
    }

    constructor(message: String) {
        this.message = message
    }
}
