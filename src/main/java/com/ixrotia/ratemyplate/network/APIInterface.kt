/*
 * Declares the app's REST endpoints as a Retrofit service interface, with each path relative to
 * the base URL of the Retrofit instance that creates the implementation. Every method returns a
 * Call that has not yet run; the caller must execute or enqueue it to send the request and get the
 * decoded model back. Bodies are sent as JSON and JSON is accepted back on every endpoint except
 * uploadImage, which sends a raw RequestBody declared as image/jpg. Several list endpoints share
 * the numbered load[n] query keys to name which related data the server should include.
 */
package com.ixrotia.ratemyplate.network

import com.ixrotia.ratemyplate.model.Alert
import com.ixrotia.ratemyplate.model.Category
import com.ixrotia.ratemyplate.model.Comment
import com.ixrotia.ratemyplate.model.History
import com.ixrotia.ratemyplate.model.Login
import com.ixrotia.ratemyplate.model.Moderate
import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.model.Password
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.model.Profile
import com.ixrotia.ratemyplate.model.Rating
import com.ixrotia.ratemyplate.model.Register
import com.ixrotia.ratemyplate.model.Verify

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface APIInterface {

    /* Verify */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("verify")
    fun postVerify(@Body body: Verify): Call<Verify>

    /* Register */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("register")
    fun postRegister(@Body body: Register): Call<Register>

    /* Login */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("login")
    fun postLogin(@Body body: Login): Call<Login>

    /* Reset Password */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("reset-password")
    fun postResetPassword(@Body body: Password): Call<Password>

    /* Update Password */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("update-password")
    fun postUpdatePassword(@Body body: Verify): Call<Verify>

    /* Profile */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("profile")
    fun postProfile(): Call<Profile>

    /* Update Profile */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("update-profile")
    fun postProfile(@Body body: Profile): Call<Profile>

    /* Category */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("categories")
    fun getCategories(): Call<Category>

    /* Submit plate number */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("plate-numbers")
    fun postSubmitPlateNumber(@Body body: Password): Call<Password>

    /* Ratings */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("ratings")
    fun postRatings(@Body body: Rating): Call<Rating.Response>

    /* My Plates */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("my-plates?")
    fun getMyPlates(@Query("load[0]") comments_attachment: String?,
                    @Query("load[1]") ratings: String?,
                    @Query("load[2]") alerts: String?,
                    @Query("load[3]") comments_user: String?,
                    @Query("load[4]") moderate: String?): Call<MyPlate>

    /* Update last viewed notification id */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("last-viewed-notification")
    fun updateAlert(@Body body: Alert): Call<Alert>

    /* Delete ratings*/
    @Headers("Content-Type: application/json", "Accept: application/json")
    @DELETE("ratings/{id}")
    fun deleteRating(@Path("id") id: Int?): Call<PlateNumber>

    /* Delete plate number from user's plate list (My Plates) */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @DELETE("my-plates/{id}")
    fun deletePlateOnMyList(@Path("id") id: Int?): Call<PlateNumber>

    /* Add plate number to user's plate list (My Plates) */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("my-plates")
    fun postAddPlateNumber(@Body body: Rating): Call<Rating.Response>

    /* Edit plate number to user's plate list (My Plates) */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @PATCH("my-plates/{id}")
    fun postEditPlateNumber(@Path("id") id: Int?, @Body body: Rating): Call<Rating.Response>

    /* search filtered by rating */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("my-plates?")
    fun getFilteredByRatingMyPlates(@Query("filters[ratings]") rating: Int?,
                                    @Query("load[0]") comments_attachment: String?,
                                    @Query("load[1]") ratings: String?,
                                    @Query("load[2]") alerts: String?,
                                    @Query("load[3]") comments_user: String?,
                                    @Query("load[4]") moderate: String?): Call<MyPlate>

    /* search filtered by comment */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("my-plates?")
    fun getFilteredByCommentMyPlates(@Query("filters[comment]") rating: Int?,
                                     @Query("load[0]") comments_attachment: String?,
                                     @Query("load[1]") ratings: String?,
                                     @Query("load[2]") alerts: String?,
                                     @Query("load[3]") comments_user: String?,
                                     @Query("load[4]") moderate: String?): Call<MyPlate>


    /* Search Plate */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("plate-numbers?")
    fun getSearchPlate(@Query("filters[plate_number]") plate_number: String?,
                       @Query("load[0]") ratings: String?,
                       @Query("load[1]") comments: String?,
                       @Query("load[2]") commentsUser: String?,
                       @Query("load[3]") commentsModerate: String?): Call<PlateNumber>

    /* Comment only */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("comment")
    fun postCommentOnly(@Body body: Comment): Call<Comment>

    /* Delete Comment */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @DELETE("comment/{id}")
    fun deleteComment(@Path("id") id: Int?): Call<Comment>

    /* Flag comment */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("moderate-comment")
    fun postModerateComment(@Body body: Comment): Call<Moderate>

    /* Upload Image */
    @Headers("Content-Type: image/jpg", "Accept: application/json")
    @POST("attachments/{id}")
    fun uploadImage(@Path("id") id: Int?, @Body body: RequestBody): Call<Comment.Attachments>

    /* post rating only */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("only-rating")
    fun postRatingOnly(@Body body: Rating): Call<Rating>

    /* get history*/
    @Headers("Content-Type: application/json", "Accept: application/json")
    @GET("history?")
    fun getHistory(@Query("load[0]") comments_attachment: String?,
                   @Query("load[1]") ratings: String?): Call<History>

    /* Delete History*/
    @Headers("Content-Type: application/json", "Accept: application/json")
    @DELETE("history/{id}")
    fun deleteHistory(@Path("id") id: Int?): Call<History>
}
