/*
 * Holds a user profile for Gson, mapping each property to a snake_case JSON key so the object can
 * be read from a server reply or filled in as a request body. Every property is nullable and
 * starts null, so a key missing from the JSON stays null. The constructor sets only the personal
 * fields, and id, timestamps, password and message stay null unless a reply sets them.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Profile {
    @SerializedName("active")
    @Expose
    var active: Int? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("created_year")
    @Expose
    var createdYear: String? = null

    @SerializedName("email_verified_at")
    @Expose
    var emailVerifiedAt: Any? = null

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("password")
    @Expose
    var password: String? = null

    @SerializedName("remember_token")
    @Expose
    var rememberToken: Any? = null

    @SerializedName("updated_at")
    @Expose
    var updatedAt: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("nickname")
    @Expose
    var nickname: String? = null

    @SerializedName("first_name")
    @Expose
    var firstName: String? = null

    @SerializedName("last_name")
    @Expose
    var lastName: String? = null

    @SerializedName("gender")
    @Expose
    var gender: String? = null

    @SerializedName("age")
    @Expose
    var age: Int? = null

    @SerializedName("city")
    @Expose
    var city: String? = null

    constructor(
        email: String,
        nickname: String,
        firstName: String,
        lastName: String,
        gender: String,
        dateOfBirth: Int,
        city: String
    ) {
        this.email = email
        this.nickname = nickname
        this.firstName = firstName
        this.lastName = lastName
        this.gender = gender
        // The dateOfBirth argument is stored in age and so goes out under the age key.
        this.age = dateOfBirth
        this.city = city
    }
}
