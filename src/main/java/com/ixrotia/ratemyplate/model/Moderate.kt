package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A report on a comment. moderated is 0 while the report is pending. The reply to a report
 * carries the new record under data.
 */
class Moderate {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("comment_id")
    @Expose
    var commentID: Int? = null

    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: MyPlate.CreatedAt_? = null

    @SerializedName("updated_at")
    @Expose
    var updatedAt: MyPlate.UpdatedAt_? = null

    @SerializedName("moderated")
    @Expose
    var moderated: Int? = null

    @SerializedName("data")
    @Expose
    var data: Moderate? = null

    constructor(id: Int, commentID: Int, userId: Int, createdAt: MyPlate.CreatedAt_, updatedAt: MyPlate.UpdatedAt_, moderated: Int) {
        this.id = id
        this.commentID = commentID
        this.userId = userId
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        this.moderated = moderated
    }
}
