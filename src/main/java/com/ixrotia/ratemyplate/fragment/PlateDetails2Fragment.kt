/*
 * Shows one plate's details from RMPManager.plateNumber: its up and down vote counts, its comments
 * in a RecyclerView, and buttons to rate, watch or comment on it. Posting a comment runs in
 * stages. addCommentDialog lets the user pick up to three gallery images through EasyImage, and
 * onActivityResult stores each picked path and bitmap in the slot named by the request type. Once
 * the server accepts the comment, uploadImage sends each picked bitmap and uploadReplied counts
 * the replies before closing the progress dialog. The image paths, bitmaps, counters,
 * progressDialog, listComments and commentAdapter are shared by these steps, and onCreateView must
 * run first because the callbacks read its lateinit fields.
 */
package com.ixrotia.ratemyplate.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ThumbnailUtils
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.adapter.CommentAdapter
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.Alert
import com.ixrotia.ratemyplate.model.Comment
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Rating
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util

import java.io.ByteArrayOutputStream
import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.RMPManager

class PlateDetails2Fragment : BaseFragment() {

    /**
     * Vote totals shown in dislike_tv and like_tv; onCreateView recounts them from the plate's
     * ratings, and likeDislikePlateNumber bumps one after a successful post without refetching.
     */
    private var downVote = 0
    private var upVote = 0
    /**
     * imageCtr counts successful uploads for the comment being posted, and imageTotal counts the
     * images still expected for it; uploadReplied resets both to zero when they meet.
     */
    private var imageCtr = 0
    var imageTotal = 0

    /**
     * Created only when a comment is posted and dismissed either by the comment callback or by
     * uploadReplied, so it must not be read before a post.
     */
    lateinit var progressDialog: ProgressDialog

    lateinit var mainView: View
    lateinit var mainActivity: MainActivity

    /**
     * Holds the same list object as plateItem.comments, which is also the list handed to the
     * adapter, so an add here shows up once updateList is called.
     */
    lateinit var listComments: ArrayList<Comment>
    lateinit var commentAdapter: CommentAdapter

    /**
     * An empty string marks an unpicked slot; each path is checked before its lateinit bitmap is
     * read, since reading a bitmap that was never set throws.
     */
    var img1Path = ""
    var img2Path = ""
    var img3Path = ""

    private lateinit var img1: ImageButton
    private lateinit var img2: ImageButton
    private lateinit var img3: ImageButton

    /**
     * Full-size bitmaps that are later uploaded; the image buttons show only 400x400 thumbnails.
     */
    lateinit var img1Bmp: Bitmap
    lateinit var img2Bmp: Bitmap
    lateinit var img3Bmp: Bitmap

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val mView = inflater.inflate(R.layout.fragment_plate_details, container, false)

        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = activity as MainActivity

        val toolbar = mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title)
        toolbar.text = getString(R.string.plate_display)

        mainView = mView
        val inputMethodManager = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(mainView.windowToken, 0)

        // Throws if no plate has been stored, and an empty list throws on index 0; only the first
        // entry is shown.
        val plateNumber = RMPManager.plateNumber!!
        val plateItem = plateNumber[0]

        // Only a rating of exactly 1 counts as an up vote; null and every other value count as a
        // down vote. Ratings 1, -1 and null give 1 up and 2 down. The count starts from zero each
        // time the view is built.
        upVote = 0
        downVote = 0
        // A null ratings list throws here rather than showing zero votes.
        for (rating in plateItem.ratings!!) {

            val ratingVal = rating.rating
            when {
                ratingVal == null -> downVote++
                ratingVal == Constant.LIKE -> upVote++
                else -> downVote++
            }
        }

        // reverse() works in place on the list read from plateItem.comments, so the newest
        // comments come first. The adapter is built from that same property. Only this fragment's
        // first view reverses it; built again (Back from Rate or Watch) it is already newest first.
        if (!::listComments.isInitialized) plateItem.comments!!.reverse()
        listComments = plateItem.comments!!

        var commentText = getString(R.string.comment)
        val comments = plateItem.comments!!.size

        mView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text = plateItem.plateNumber.toString()
        mView.findViewById<CustomFontTextView>(R.id.like_tv).text = upVote.toString()
        mView.findViewById<CustomFontTextView>(R.id.dislike_tv).text = downVote.toString()

        val unlockMessage1 = getString(R.string.unlock_comments_mes_1)
        val unlockMessage2 = getString(R.string.unlock_comments_mes_2)
        // Number of comments beyond the first two; for example 5 comments give 3, shown as "mes1 3
        // mes2". With 2 or fewer, the unlock text, the view-all button and the not-available label
        // are hidden instead.
        val unlockComments = comments - 2

        if (comments <= 2) {
            mView.findViewById<CustomFontTextView>(R.id.unlock_tv).visibility = View.GONE
            mView.findViewById<CustomFontButton>(R.id.view_all_btn).visibility = View.GONE
            mView.findViewById<CustomFontTextView>(R.id.not_available_tv).visibility = View.GONE
        } else {
            mView.findViewById<CustomFontTextView>(R.id.unlock_tv).text = "$unlockMessage1 $unlockComments $unlockMessage2"
        }
        // With 0 comments the label is the bare string. With 1 the count is appended, and with
        // more an "s" goes before the count, so 3 gives the string plus "s 3".
        if (comments == 1) {
            commentText = "$commentText $comments"
        } else if (comments > 1) {
            commentText = "${commentText}s $comments"
        }

        mView.findViewById<CustomFontTextView>(R.id.comments_ctr).text = commentText

        val layoutManager = LinearLayoutManager(activity)
        mView.findViewById<RecyclerView>(R.id.comment_recycler_view).layoutManager = layoutManager
        // The adapter gets plateItem.comments, the same list as listComments, together with the
        // counter view.
        commentAdapter = CommentAdapter(mainActivity, plateItem.comments!!, mView.findViewById(R.id.comments_ctr))
        mView.findViewById<RecyclerView>(R.id.comment_recycler_view).adapter = commentAdapter

        mView.findViewById<ImageButton>(R.id.rate_btn).setOnClickListener {
            // The displayed plate number is stored in RMPManager.searchPlateNumber before the rate
            // screen is pushed.
            RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
            RatePlateFragment.show(mainActivity)
        }

        mView.findViewById<ImageButton>(R.id.watch_btn).setOnClickListener {
            // Same hand-off through RMPManager.searchPlateNumber before the watch screen is
            // pushed.
            RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
            AddPlateFragment.show(mainActivity)
        }

        mView.findViewById<ImageButton>(R.id.comment_btn)
                .setOnClickListener {
                    // plateItem.id!! is read when the button is tapped, and it throws if the plate
                    // has no id.
                    addCommentDialog(mainActivity, getString(R.string.add_comment),
                            plateItem.id!!
                    )
                }

        return mView
    }

    /**
     * Posts one rating for the plate. On an OK reply the matching counter and label are raised
     * locally, and any rating other than DISLIKE counts as an up vote. On an error reply a
     * try-again dialog is shown, and if the server message equals the unauthenticated string the
     * login activity is started.
     */
    private fun likeDislikePlateNumber(plateNumberID: Int, rating: Int) {

        val rate = Rating(plateNumberID, rating)
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)

        apiInterface.postRatingOnly(rate).enqueue(object : Callback<Rating> {
            override fun onResponse(call: Call<Rating>, response: Response<Rating>) {
                if (response.code() == Constant.OK_CODE) {
                    if (rating == Constant.DISLIKE) {
                        downVote++
                        mainView.findViewById<CustomFontTextView>(R.id.dislike_tv).text = downVote.toString()
                    } else {
                        upVote++
                        mainView.findViewById<CustomFontTextView>(R.id.like_tv).text = upVote.toString()
                    }
                } else {
                    val responseErrors = response.errorBody()
                    val errorMessage = ErrorMessage.from(responseErrors)
                    RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.please_try_again_tomorrow))
                    if (errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                        mainActivity.startLoginActivity()
                        return
                    }
                }
            }

            override fun onFailure(call: Call<Rating>, t: Throwable) {
                RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
            }
        })
    }

    /**
     * Builds the add-comment dialog. Each image button opens the gallery with request type 1, 2 or
     * 3, and that type comes back in onImagePicked to choose which slot is filled.
     */
    private fun addCommentDialog(activity: FragmentActivity, mes: String, plateNumberID: Int) {

        val mView = activity.layoutInflater.inflate(R.layout.dialog_add_comment, null)
        val builder = AlertDialog.Builder(activity)

        val dialogTitle = mView.findViewById<CustomFontTextView>(R.id.dialog_mess)
        dialogTitle.text = mes
        // The new dialog's slots are empty, so images picked in a cancelled one are dropped.
        img1Path = ""
        img2Path = ""
        img3Path = ""

        img1 = mView.findViewById(R.id.img_1)
        img2 = mView.findViewById(R.id.img_2)
        img3 = mView.findViewById(R.id.img_3)

        img1.setOnClickListener { EasyImage.openGallery(this, 1) }
        img2.setOnClickListener { EasyImage.openGallery(this, 2) }
        img3.setOnClickListener { EasyImage.openGallery(this, 3) }

        builder.setPositiveButton(activity.getString(R.string.post_comment)
        ) { _, _ ->
            val commentET = mView.findViewById<CustomFontEditText>(R.id.comment_et)
            val commentString = commentET.text.toString()
            // Blank text posts nothing; the dialog still closes because AlertDialog buttons
            // dismiss it by default.
            if (commentString == "") {
                return@setPositiveButton
            } else {

                // Indeterminate and shown until a network callback or uploadReplied dismisses it.
                progressDialog = ProgressDialog.show(mainActivity, getString(R.string.please_wait), getString(R.string.submitting_comment), true)

                val comment = Comment(plateNumberID, commentString)
                val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)

                apiInterface.postCommentOnly(comment).enqueue(object : Callback<Comment> {
                    override fun onResponse(call: Call<Comment>, response: Response<Comment>) {
                        if (response.code() == Constant.OK_CODE) {

                            // The saved comment is in the body's data field, and a missing body or
                            // any missing field throws through !!.
                            val comment = response.body()!!
                            val responseComment = comment.data!!

                            // The comment is rebuilt with a fresh, empty attachment list and
                            // inserted at index 0, where uploadImage expects to find it.
                            listComments.add(0, Comment(responseComment.id!!,
                                    responseComment.plateNumberId!!,
                                    responseComment.comment!!,
                                    responseComment.createdDate!!,
                                    responseComment.userId!!,
                                    ArrayList()
                            ))

                            // imageTotal is raised once per non-empty slot; for example, images in
                            // slots 1 and 3 give 2.
                            val attachments = listOf(img1Path, img2Path, img3Path)

                            for (s in attachments) {
                                if (s != "") {
                                    ++imageTotal
                                }
                            }

                            // With no images the list is refreshed and the dialog closed at once;
                            // otherwise each upload reply refreshes the list and uploadReplied
                            // closes the dialog.
                            if (imageTotal == 0) {
                                commentAdapter.updateList(listComments, mainView.findViewById(R.id.comments_ctr), mainView.findViewById(R.id.unlock_tv),
                                        mainView.findViewById(R.id.not_available_tv),
                                        mainView.findViewById<CustomFontButton>(R.id.view_all_btn))
                                progressDialog.dismiss()
                            } else {
                                // Each upload is enqueued on its own, so replies may arrive in any
                                // order.
                                if (img1Path != "") {
                                    uploadImage(responseComment.id!!, img1Path, img1Bmp)
                                }
                                if (img2Path != "") {
                                    uploadImage(responseComment.id!!, img2Path, img2Bmp)
                                }
                                if (img3Path != "") {
                                    uploadImage(responseComment.id!!, img3Path, img3Bmp)
                                }
                            }
                        } else {
                            // The progress dialog is closed before the error dialog is shown so
                            // the two do not overlap.
                            progressDialog.dismiss()
                            val responseErrors = response.errorBody()
                            val errorMessage = ErrorMessage.from(responseErrors)
                            RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.please_try_again_tomorrow))
                            if (errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                                mainActivity.startLoginActivity()
                                return
                            }
                        }
                    }

                    override fun onFailure(call: Call<Comment>, t: Throwable) {
                        progressDialog.dismiss()
                        RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                    }
                })
            }
        }
        builder.setNegativeButton(activity.getString(R.string.cancel), null)

        val alertDialog = builder.create()
        // A transparent window background lets the layout's own background show; window!! throws
        // if the dialog has no window.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The custom view is set after create() and before show(), so it is in place when the
        // dialog first appears.
        alertDialog.setView(mView)
        alertDialog.show()
    }

    //=================================================================================
    // Photo Picker
    //=================================================================================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // EasyImage reads the gallery result, and the type it reports is the number that was
        // passed to openGallery.
        super.onActivityResult(requestCode, resultCode, data)

        EasyImage.handleActivityResult(requestCode, resultCode, data, mainActivity, object : DefaultCallback() {
            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                super.onCanceled(source, type)
            }

            fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, type: Int) {}

            override fun onImagePicked(imageFile: File?, source: EasyImage.ImageSource?, type: Int) {
                // The file is decoded twice: once at full size for upload, and once again to be
                // center-cropped to a 400x400 thumbnail for the button. imageFile!! throws if no
                // file is reported.
                val bitmapPic = BitmapFactory.decodeFile(imageFile!!.absolutePath)
                val thumbImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imageFile.absolutePath),
                        400, 400)

                // Util.modifyOrientation is given the file path along with each bitmap. Any type
                // other than 1, 2 or 3 is ignored.
                if (type == 1) {
                    img1Path = imageFile.absolutePath
                    img1Bmp = Util.modifyOrientation(bitmapPic, img1Path)
                    val rotatedBitmap = Util.modifyOrientation(thumbImage, img1Path)
                    img1.setImageBitmap(rotatedBitmap)

                } else if (type == 2) {
                    img2Path = imageFile.absolutePath
                    img2Bmp = Util.modifyOrientation(bitmapPic, img2Path)
                    val rotatedBitmap = Util.modifyOrientation(thumbImage, img2Path)
                    img2.setImageBitmap(rotatedBitmap)

                } else if (type == 3) {
                    img3Path = imageFile.absolutePath
                    img3Bmp = Util.modifyOrientation(bitmapPic, img3Path)
                    val rotatedBitmap = Util.modifyOrientation(thumbImage, img3Path)
                    img3.setImageBitmap(rotatedBitmap)

                }
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
            }
        })
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and sends the bytes as an
     * application/octet-stream body for the comment. An empty path returns without counting a
     * reply, so the counters do not move.
     */
    fun uploadImage(commentID: Int, path: String, bmp: Bitmap) {

        if (path == "") {
            return

        } else {

            val stream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val byteArray = stream.toByteArray()

            val requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), byteArray)

            val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
            apiInterface.uploadImage(commentID, requestFile).enqueue(object : Callback<Comment.Attachments> {
                override fun onResponse(call: Call<Comment.Attachments>, response: Response<Comment.Attachments>) {
                    if (response.code() == Constant.OK_CODE) {
                        // Throws if an OK reply has no body.
                        val newAttachment = response.body()!!
                        // The comment just posted was inserted at the front of the list
                        listComments[0].commentAttachments!!.add(newAttachment)

                        commentAdapter.updateList(listComments, mainView.findViewById(R.id.comments_ctr),
                                mainView.findViewById(R.id.unlock_tv), mainView.findViewById(R.id.not_available_tv),
                                mainView.findViewById(R.id.view_all_btn))

                        // Counted only after the adapter refresh, so the last reply closes the
                        // dialog over an updated list.
                        uploadReplied(true)

                    } else {
                        // A failed reply lowers imageTotal. For example, with 2 images where one
                        // fails and one succeeds, imageTotal drops to 1 while imageCtr reaches 1,
                        // and the dialog closes.
                        uploadReplied(false)
                        val responseErrors = response.errorBody()
                        val errorMessage = ErrorMessage.from(responseErrors)
                        RMPDialog.defaultDialog(mainActivity, getString(R.string.please_try_again_tomorrow))
                        if (errorMessage?.message == getString(R.string.unauthenticated)) {
                            mainActivity.startLoginActivity()
                            return
                        }
                    }
                }

                override fun onFailure(call: Call<Comment.Attachments>, t: Throwable) {
                    uploadReplied(false)
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            })
        }
    }

    /**
     * Counts one upload reply: a success in imageCtr, a failure out of imageTotal. Once every picked
     * image has had its reply, success or not, the dialog closes and the counters and paths are
     * cleared, so a later comment does not upload the same images again. The bitmaps are left as
     * they are because the path checks guard them.
     */
    private fun uploadReplied(uploaded: Boolean) {
        // Worked case: with imageTotal 2 and both uploads failing, the first failure leaves
        // imageTotal at 1 against imageCtr 0, and the second brings it to 0, which equals
        // imageCtr, so everything resets.
        if (uploaded) imageCtr++ else imageTotal--
        if (imageCtr == imageTotal) {
            imageCtr = 0
            imageTotal = 0
            progressDialog.dismiss()
            img1Path = ""
            img2Path = ""
            img3Path = ""
        }
    }

    /**
     * Posts an Alert built from the id. A successful reply changes nothing here, and error replies
     * follow the same try-again and login pattern as the other calls.
     */
    private fun updateAlert(alertId: Int) {
        val alert = Alert(alertId)
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        apiInterface.updateAlert(alert).enqueue(object : Callback<Alert> {
            override fun onResponse(call: Call<Alert>, response: Response<Alert>) {
                if (response.code() == Constant.OK_CODE) {

                } else {
                    val responseErrors = response.errorBody()
                    val errorMessage = ErrorMessage.from(responseErrors)
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.please_try_again_tomorrow))
                    if (errorMessage?.message == getString(R.string.unauthenticated)) {
                        mainActivity.startLoginActivity()
                        return
                    }
                }
            }

            override fun onFailure(call: Call<Alert>, t: Throwable) {
                RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
            }
        })
    }

    companion object {
        /**
         * Hides the host's filter_plates button and pushes a new instance through
         * BaseFragment.push, titled with the plate-display string.
         */
        fun show(activity: FragmentActivity, title: String) {
            val fragment = PlateDetails2Fragment()
            val toolbar = activity.findViewById<ImageButton>(R.id.filter_plates)
            toolbar.visibility = View.GONE
            fragment.push(activity, activity.getString(R.string.plate_display), "")
        }
    }
}
