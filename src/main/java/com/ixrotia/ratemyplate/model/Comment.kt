/*
 * Gson model for comments on a plate number, used both as a request body and as a response. The
 * constructors fill only the fields a given request sends: a full comment with attachments, a new
 * comment on a plate, or a bare comment id. Responses are read into the same class. So besides the
 * comment fields it carries status fields (success, message, error, errors) and a nested data
 * Comment holding the payload. User and Attachments are inner classes describing the author and
 * the files nested in the JSON.
 */
package com.ixrotia.ratemyplate.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Comment {

    @SerializedName("comment")
    @Expose
    var comment: String? = null

    /**
     * Filled only from responses; of the constructors, only the full one sets it.
     */
    @SerializedName("comment_attachments")
    @Expose
    var commentAttachments: ArrayList<Attachments>? = null

    @SerializedName("comment_id")
    @Expose
    var commentID: Int? = null

    /**
     * A structured timestamp object, while createdDate below holds a plain string; either may be
     * present.
     */
    @SerializedName("created_at")
    @Expose
    var createdAt: MyPlate.CreatedAt_? = null

    @SerializedName("created_date")
    @Expose
    var createdDate: String? = null

    @SerializedName("error")
    @Expose
    var error: String? = null

    @SerializedName("errors")
    @Expose
    var errors: ErrorMessage.Errors? = null

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("moderate_comment")
    @Expose
    var moderateComment: Moderate? = null

    @SerializedName("plate_number_id")
    @Expose
    var plateNumberId: Int? = null

    /** The reason a user gives when reporting the comment. */
    @SerializedName("reason")
    @Expose
    var reason: String? = null

    @SerializedName("success")
    @Expose
    var success: String? = null

    /**
     * Has the same type as the enclosing class, so a response envelope can carry the comment
     * itself under data, nested as deep as the JSON goes.
     */
    @SerializedName("data")
    @Expose
    var data: com.ixrotia.ratemyplate.model.Comment? = null

    @SerializedName("updated_at")
    @Expose
    var updatedAt: MyPlate.UpdatedAt_? = null

    @SerializedName("user")
    @Expose
    var user: User? = null

    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    /**
     * Author record nested under user. Being an inner class, each instance holds a reference to an
     * enclosing Comment.
     */
    inner class User {

        @SerializedName("active")
        @Expose
        var active: Int? = null

        @SerializedName("age")
        @Expose
        var age: Int? = null

        @SerializedName("city")
        @Expose
        var city: String? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: String? = null

        @SerializedName("email")
        @Expose
        var email: String? = null

        @SerializedName("email_verified_at")
        @Expose
        var emailVerifiedAt: Any? = null

        @SerializedName("gender")
        @Expose
        var gender: String? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("nickname")
        @Expose
        var nickname: String? = null

        @SerializedName("password")
        @Expose
        var password: String? = null

        @SerializedName("remember_token")
        @Expose
        var rememberToken: Any? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: String? = null

    }


    /**
     * One file attached to a comment, with the full image and the thumbnail given as strings.
     */
    inner class Attachments{
        @SerializedName("comment_id")
        @Expose
        var comment_id: Int? = null

        @SerializedName("created_at")
        @Expose
        var createdAt: MyPlate.CreatedAt_? = null

        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("thumbnail")
        @Expose
        var thumbnail: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("updated_at")
        @Expose
        var updatedAt: MyPlate.UpdatedAt_? = null

    }


    /**
     * Builds a complete comment locally; status fields, user and timestamps stay null.
     */
    constructor(
        id: Int,
        plate_number_id: Int,
        comment: String,
        createdDate: String,
        userId: Int,
        attachments: ArrayList<Attachments>
    ) {
        this.id = id
        this.plateNumberId = plate_number_id
        this.comment = comment
        this.createdDate = createdDate
        this.userId = userId
        this.commentAttachments = attachments
    }

    /**
     * Minimal body for posting a new comment on the plate with the given id.
     */
    constructor(plate_number_id:Int,comment: String) {
        this.plateNumberId = plate_number_id
        this.comment = comment
    }
    /**
     * Sets only commentID, for requests that just need to name an existing comment.
     */
    constructor(comment_id:Int) {
        this.commentID = comment_id
    }
}
