/*
 * Models a plate rating for Gson, and its inner classes give the shape of the reply. Each
 * secondary constructor fills one subset of fields for a different call and leaves the rest null.
 * The overloads are told apart only by parameter types, so (String, Int) names a plate by name and
 * type, while (Int, Int) rates an existing plate id. Response wraps one Data record under the data
 * key along with a success string.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rating {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("plate_number_id")
    @Expose
    var plateNumberID: Int? = null

    @SerializedName("rating")
    @Expose
    var rating: Int? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("plate_type")
    @Expose
    var plate_type: Int? = null

    @SerializedName("plate_number")
    @Expose
    var plate_number: String? = null

    @SerializedName("category")
    @Expose
    var category: String? = null

    /**
     * Timing is a Long here, while Data reads timing back as a String.
     */
    @SerializedName("timing")
    @Expose
    var timing: Long? = null

    @SerializedName("location")
    @Expose
    var location: String? = null

    @SerializedName("comment")
    @Expose
    var comment: String? = null

    @SerializedName("add_to_my_plates")
    @Expose
    var add_to_my_plates: Int? = null

    constructor(plate_number: String, name: String, plate_type: Int) {
        this.plate_number = plate_number
        this.name = name
        this.plate_type = plate_type
    }

    constructor(name: String, plate_type: Int) {
        this.name = name
        this.plate_type = plate_type
    }

    /**
     * Sets only the plate id and the score, so every other key stays null.
     */
    constructor(plate_number_id: Int, rating: Int) {
        plateNumberID = plate_number_id
        this.rating = rating
    }

    /**
     * The full rating form sets every field except message and plateNumberID, and add_to_my_plates
     * is an Int, so it is written as a JSON number.
     */
    constructor(plate_number: String, rating: Int, category: String, timing: Long, location: String, comment: String, add_to_my_plates: Int, name: String, plate_type: Int) {
        this.plate_number = plate_number
        this.rating = rating
        this.category = category
        this.timing = timing
        this.location = location
        this.comment = comment
        this.add_to_my_plates = add_to_my_plates
        this.name = name
        this.plate_type = plate_type
    }

    /**
     * Declared inner rather than nested, so each Response instance is tied to an enclosing Rating
     * instance.
     */
    inner class Response {
        @SerializedName("data")
        @Expose
        var data: Data? = null

        @SerializedName("success")
        @Expose
        var success: String? = null
    }

    /**
     * Mirrors a stored rating as the server returns it. Here rating and timing are typed as String
     * and the timestamps as Long, unlike the outer class, so the same keys are held in different
     * types in each direction.
     */
    inner class Data {
        @SerializedName("category_id")
        @Expose
        var categoryId: String? = null

        @SerializedName("comment_id")
        @Expose
        var commentId: Int? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: Long? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("location")
        @Expose
        var location: String? = null

        @SerializedName("plate_number_id")
        @Expose
        var plateNumberId: Int? = null

        @SerializedName("rating")
        @Expose
        var rating: String? = null

        @SerializedName("timing")
        @Expose
        var timing: String? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: Long? = null

        @SerializedName("user_id")
        @Expose
        var userId: Int? = null
    }


}
