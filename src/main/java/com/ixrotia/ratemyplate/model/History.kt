/*
 * Gson model of a history list: a message plus entries, each linking a plate number to an alert
 * type, rating or comment by id.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @class-type: Model Class
 * */

class History {


    @SerializedName("data")
    @Expose
    var data: ArrayList<History.Datum>? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * One history entry; which id fields are set depends on the JSON, and plate_number nests the
     * full plate record alongside plateNumberId.
     */
    inner class Datum {

        @SerializedName("alert_type_id")
        @Expose
        var alertTypeId: Int? = null

        @SerializedName("rating_value")
        @Expose
        var rating_value: Int? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: MyPlate.CreatedAt_? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: MyPlate.UpdatedAt_? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("comment_id")
        @Expose
        var comment_id: Int? = null

        @SerializedName("rating_id")
        @Expose
        var rating_id: Int? = null

        @SerializedName("plate_number_id")
        @Expose
        var plateNumberId: Int? = null


        @SerializedName("plate_number")
        @Expose
        var plate_number: PlateNumber.Datum? = null

    }
}
