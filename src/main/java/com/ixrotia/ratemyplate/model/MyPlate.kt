/*
 * Gson models for the user's plate list. Each entry of either list is an Other, which holds its
 * alerts and a nested PlateNumber_ with the plate text, ratings and comments. JSON keys come from
 * the @SerializedName annotations, so renaming a Kotlin field doesn't change the mapping, and a
 * key the reply lacks leaves its field null. Moderate also uses CreatedAt_ and UpdatedAt_.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The user's plate list: close_one holds the family plates (plate_type 1), others the rest.
 */
class MyPlate {
    @SerializedName("close_one")
    @Expose
    var closeOne: ArrayList<Other>? = null

    @SerializedName("others")
    @Expose
    var others: ArrayList<Other>? = null

    inner class Other {
        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("plate_type")
        @Expose
        var plateType: Int? = null

        @SerializedName("plate_number_id")
        @Expose
        var plateNumberId: Int? = null

        @SerializedName("my_alerts")
        @Expose
        var my_alerts: ArrayList<Alert>? = null

        @SerializedName("plate_number")
        @Expose
        var plateNumber: PlateNumber_? = null
    }

    inner class PlateNumber_ {
        @SerializedName("plate_number")
        @Expose
        var plateNumber: String? = null

        @SerializedName("ratings")
        @Expose
        var ratings: ArrayList<Rating>? = null

        @SerializedName("comments")
        @Expose
        var comments: ArrayList<Comment>? = null
    }

    /**
     * Timestamps that arrive as JSON objects; no field of them is read.
     */
    inner class CreatedAt_

    inner class UpdatedAt_
}
