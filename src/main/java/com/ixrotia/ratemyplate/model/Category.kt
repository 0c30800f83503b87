/*
 * Gson model of a category list response whose top-level "data" array is parsed into Datum
 * entries. Their timestamps are typed Any?, so any JSON type that arrives is kept as parsed.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Category {
    @SerializedName("data")
    @Expose
    var data: List<Datum>? = null

    inner class Datum {
        @SerializedName("created_at")
        @Expose
        var createdAt: Any? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: Any? = null
    }

}
