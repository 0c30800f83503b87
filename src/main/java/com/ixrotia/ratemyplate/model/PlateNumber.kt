/*
 * Gson models for plate replies: a message and a list of Datum records, each with the plate text,
 * its ratings and comments. Inside this class, Rating refers to the inner Rating below, whose
 * times are epoch seconds. Util.epochToDate multiplies those seconds by 1000 to build a Date.
 * Every field is nullable and stays null when its key is missing.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Reply of the plate search and of the deletes. An unknown plate gives an empty data list.
 */
class PlateNumber {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("data")
    @Expose
    var data: ArrayList<Datum>? = null

    inner class Datum {
        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("plate_number")
        @Expose
        var plateNumber: String? = null

        @SerializedName("ratings")
        @Expose
        var ratings: ArrayList<Rating>? = null

        /**
         * No inner Comment is declared here, so this refers to the package-level Comment model.
         */
        @SerializedName("comments")
        @Expose
        var comments: ArrayList<Comment>? = null
    }

    /**
     * timing and created_at are epoch seconds.
     */
    inner class Rating {
        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("rating")
        @Expose
        var rating: Int? = null

        @SerializedName("user_id")
        @Expose
        var userId: Int? = null

        /**
         * Seconds, not milliseconds: multiply by 1000 before building a java.util.Date, as
         * Util.epochToDate does.
         */
        @SerializedName("timing")
        @Expose
        var timing: Long? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: Long? = null

        @SerializedName("category")
        @Expose
        var category: String? = null

        @SerializedName("location")
        @Expose
        var location: String? = null

        @SerializedName("username")
        @Expose
        var username: String? = null
    }
}
