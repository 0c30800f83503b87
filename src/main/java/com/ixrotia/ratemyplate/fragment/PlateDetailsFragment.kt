/*
 * Shows one selected plate: its number, like and dislike tallies counted from its ratings, and its
 * comments newest first in a RecyclerView. From here the user can open the rate or watch screens,
 * or post a comment with up to three gallery images. Building the view also posts an alert update
 * for the plate. A post sends the comment first; on success the comment is put at the head of
 * listComments, the same list the adapter holds, and then each picked image is JPEG-encoded and
 * uploaded on its own, its attachment appended to that head comment. imageTotal and imageCtr count
 * the outstanding uploads, and uploadReplied closes the shared progressDialog and clears the
 * picked paths once every reply is in; every non-OK reply or failure shows a dialog, and an
 * unauthenticated message also starts login.
 */
package com.ixrotia.ratemyplate.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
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

class PlateDetailsFragment : BaseFragment() {

    /**
     * The plate's own comment list, shared with commentAdapter rather than copied; whether it is
     * initialized also marks whether this fragment has built its view before.
     */
    lateinit var listComments: ArrayList<Comment>
    lateinit var mainActivity: MainActivity
    lateinit var mainView: View
    /**
     * Like and dislike tallies, recounted from the plate's ratings on each onCreateView and bumped
     * by one after a successful likeDislikePlateNumber call.
     */
    private var upVote: Int = 0
    private var downVote: Int = 0
    /**
     * imageTotal is the number of picked images still expected to reply, and it drops on each
     * failed upload; imageCtr counts successful uploads, and the two are compared in
     * uploadReplied.
     */
    private var imageTotal = 0
    private var imageCtr = 0
    /**
     * Full-size, orientation-corrected bitmaps for the three slots; they are read only where the
     * matching path is non-empty, since reading a lateinit field before it is set throws.
     */
    lateinit var img1Bmp: Bitmap
    lateinit var img2Bmp: Bitmap
    lateinit var img3Bmp: Bitmap
    /**
     * An empty path means that slot has no picked image; a non-empty path is the picked file's
     * absolute path.
     */
    var img1Path = ""
    var img2Path = ""
    var img3Path = ""
    /**
     * Buttons of the comment dialog open at the time, reassigned by each addCommentDialog so that
     * onImagePicked draws thumbnails into the current dialog.
     */
    private lateinit var img1: ImageButton
    private lateinit var img2: ImageButton
    private lateinit var img3: ImageButton
    /**
     * Blocking "submitting" dialog shared between the comment post callback and uploadReplied,
     * either of which may dismiss it.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var commentAdapter: CommentAdapter

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_plate_details, container, false)
        mainActivity = activity as MainActivity
        mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title).text =
                getString(R.string.plate_display)
        mainView = view

        // Hides the soft keyboard that may still be open from the screen that pushed this one.
        val imm: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mainView.windowToken, 0)

//        selected plate stored in the RMPManager
        val plate = RMPManager.selectedPlateNumber

//        update the alert for this plate
        updateAlert(plate!!.id!!)

//        count likes and dislikes, from zero each time the view is built
        upVote = 0
        downVote = 0
        // Any rating other than LIKE counts as a dislike, so with ratings LIKE, LIKE, DISLIKE the
        // view shows 2 and 1.
        plate.plateNumber!!.ratings!!.forEach {
            if (it.rating == Constant.LIKE) {
                upVote++
            } else {
                downVote++
            }
        }

//        comments
        // reverse() works in place on the plate's own list, so the adapter built below from
        // plate.plateNumber.comments gets this same reversed order, and listComments keeps
        // pointing at that one list. It runs only when this fragment first builds its view; built
        // again (Back from Rate or Watch) the list is already newest first.
        if (!::listComments.isInitialized) plate.plateNumber!!.comments!!.reverse()
        listComments = plate.plateNumber!!.comments!!
        val count = plate.plateNumber!!.comments!!.size
        var commentHeader = getString(R.string.comment)

        mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text =
            plate.plateNumber!!.plateNumber.toString()

//        like dislike
        mainView.findViewById<CustomFontTextView>(R.id.like_tv).text = upVote.toString()
        mainView.findViewById<CustomFontTextView>(R.id.dislike_tv).text = downVote.toString()

//        less than equals 2 comments
        val unlockMessage = getString(R.string.unlock_comments_mes_1)
        val unlockMessage2 = getString(R.string.unlock_comments_mes_2)
        // Number of comments beyond the first two, used in the unlock message; with 5 comments the
        // text becomes the first message, 3, and then the second message.
        val stringUnlockCount = (count - 2)

        // With two or fewer comments, the unlock text, the view-all button and the not-available
        // text are hidden; otherwise only the unlock text is filled in here.
        if (count <= 2) {
            mainView.findViewById<CustomFontTextView>(R.id.unlock_tv).visibility = View.GONE
            mainView.findViewById<CustomFontButton>(R.id.view_all_btn).visibility = View.GONE
            mainView.findViewById<CustomFontTextView>(R.id.not_available_tv).visibility = View.GONE

        } else {
            mainView.findViewById<CustomFontTextView>(R.id.unlock_tv).text =
                "$unlockMessage $stringUnlockCount $unlockMessage2"
        }

//        comment
        if (count == 1) {
            commentHeader = "$commentHeader $count"
        } else if (count > 1) {
            commentHeader = "${commentHeader}s $count"
        }

        mainView.findViewById<CustomFontTextView>(R.id.comments_ctr).text =
            commentHeader

//        set adapter
        val linearLayoutManager = LinearLayoutManager(activity)
        val recyclerView =
            mainView.findViewById<RecyclerView>(R.id.comment_recycler_view).apply {
                layoutManager = linearLayoutManager
            }

        // The adapter gets the plate's list itself, so inserting at the head of listComments later
        // is seen by the adapter once updateList runs.
        commentAdapter =
                CommentAdapter(
                    mainActivity,
                    plate.plateNumber!!.comments!!,
                    mainView.findViewById(R.id.comments_ctr)
                )
        recyclerView.adapter = commentAdapter


        mainView.findViewById<ImageButton>(R.id.rate_btn).setOnClickListener {
            // The rate screen picks up the plate through RMPManager.searchPlateNumber, copied from
            // the displayed text, before the fragment is shown.
            RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
            RatePlateFragment.show(mainActivity)
        }

        mainView.findViewById<ImageButton>(R.id.watch_btn).setOnClickListener {
            RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
            AddPlateFragment.show(mainActivity)
        }


        // The comment is posted against plate.plateNumberId, while updateAlert above uses
        // plate.id.
        mainView.findViewById<ImageButton>(R.id.comment_btn).setOnClickListener {
            addCommentDialog(
                mainActivity,
                getString(R.string.add_comment),
                plate.plateNumberId!!
            )
        }

        return view
    }

    /**
     * Posts a single like or dislike; on an OK reply it bumps the local tally by one instead of
     * refetching the ratings.
     */
    private fun likeDislikePlateNumber(plateNumberID: Int, rating: Int) {
        val jsonService = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        val jsonResponse = jsonService.postRatingOnly(Rating(plateNumberID, rating))

        jsonResponse.enqueue(object : Callback<Rating> {
            override fun onResponse(call: Call<Rating>, response: Response<Rating>) {

                if (response.code() != Constant.OK_CODE) {
                    val errorBody = response.errorBody()
                    val errorMessage = ErrorMessage.from(errorBody)
                    RMPDialog.defaultDialog(
                        mainActivity,
                        mainActivity.getString(R.string.please_try_again_tomorrow)
                    )

                    // Besides the error dialog, a message equal to the unauthenticated string
                    // sends the user to the login activity.
                    if (errorMessage?.message == mainActivity.getString(R.string.unauthenticated)) {
                        mainActivity.startLoginActivity()
                    }
                } else {
                    if (rating == Constant.DISLIKE) {
                        downVote += 1
                        mainView.findViewById<CustomFontTextView>(R.id.dislike_tv).text =
                            downVote.toString()
                    } else {
                        upVote += 1
                        mainView.findViewById<CustomFontTextView>(R.id.like_tv).text =
                            upVote.toString()
                    }
                }
            }

            override fun onFailure(call: Call<Rating>, t: Throwable) {
                RMPDialog.defaultDialog(
                    mainActivity,
                    getString(R.string.error_mes)
                )
            }
        })
    }

    /**
     * Builds and shows the comment dialog, with three image slots and a post button; the post
     * callback chains into uploadImage for each picked slot.
     */
    private fun addCommentDialog(
        activity: FragmentActivity,
        message: String,
        plateNumberID: Int
    ) {
        val dialogLayoutInflater = activity.layoutInflater
        val builder = AlertDialog.Builder(activity)
        val view = dialogLayoutInflater.inflate(R.layout.dialog_add_comment, null)
        view.findViewById<CustomFontTextView>(R.id.dialog_mess).text = message
        // The new dialog's slots are empty, so images picked in a cancelled one are dropped.
        img1Path = ""
        img2Path = ""
        img3Path = ""

//      image buttons
        img1 = view.findViewById(R.id.img_1)
        img2 = view.findViewById(R.id.img_2)
        img3 = view.findViewById(R.id.img_3)

        // The slot number is passed as the picker's type, and onImagePicked reads it back to
        // decide which path, bitmap and button to fill.
        img1.setOnClickListener {
            EasyImage.openGallery(this, 1)
        }

        img2.setOnClickListener {
            EasyImage.openGallery(this, 2)
        }

        img3.setOnClickListener {
            EasyImage.openGallery(this, 3)
        }

        builder.setPositiveButton(activity.getString(R.string.post_comment)) { _, _ ->
            val text = view.findViewById<CustomFontEditText>(R.id.comment_et).text.toString()
            // AlertDialog buttons dismiss the dialog on click, so empty text closes it without
            // posting; text of only spaces is not empty and is posted.
            if (text == "") return@setPositiveButton
            val comment = Comment(plateNumberID, text)

            // This dialog is kept in a field because it is dismissed here (an error, or no images
            // attached) or in uploadImage once the images are up.
            progressDialog = ProgressDialog.show(
                mainActivity, getString(R.string.please_wait),
                getString(R.string.submitting_comment), true
            )

            val jsonService = APIClient.getClient(mainActivity).create(APIInterface::class.java)
            val jsonResponse = jsonService.postCommentOnly(comment)

            jsonResponse.enqueue(object : Callback<Comment> {
                override fun onResponse(call: Call<Comment>, response: Response<Comment>) {

                    if (response.code() != Constant.OK_CODE) {
                        progressDialog.dismiss()
                        val errorBody = response.errorBody()
                        val errorMessage = ErrorMessage.from(errorBody)

                        RMPDialog.defaultDialog(
                            mainActivity,
                            getString(R.string.please_try_again_tomorrow)
                        )

                        if (errorMessage?.message == getString(R.string.unauthenticated)) {
                            mainActivity.startLoginActivity()
                        }

                    } else {

                        // The reply wraps the saved comment in data, whose id, plate id, text,
                        // date and user id are all required here.
                        val postedComment = response.body()
                        val temp = ArrayList<Comment.Attachments>()
                        // The new comment goes in at index 0 with an empty attachment list, so
                        // uploadImage can append attachments to listComments[0].
                        listComments.add(
                            0, Comment(
                                postedComment!!.data!!.id!!, postedComment.data!!.plateNumberId!!,
                                postedComment.data!!.comment!!, postedComment.data!!.createdDate!!,
                                postedComment.data!!.userId!!, temp
                            )
                        )
//                      if no image update the table
                        val imageArrayList = ArrayList<String>()
                        imageArrayList.add(img1Path)
                        imageArrayList.add(img2Path)
                        imageArrayList.add(img3Path)

                        imageArrayList.forEach {
                            // imageTotal is only ever incremented here, so it must be back at zero
                            // before each post; uploadReplied resets it once the last upload
                            // has replied. Example: slots 1 and 3 picked gives 2.
                            if (it != "") imageTotal++
                        }

                        // With no images the list and the progress dialog are finished here;
                        // otherwise uploadReplied closes the dialog once every upload has replied.
                        if (imageTotal == 0) {
                            commentAdapter.updateList(
                                listComments, mainView.findViewById(R.id.comments_ctr),
                                mainView.findViewById(R.id.unlock_tv),
                                mainView.findViewById(R.id.not_available_tv),
                                mainView.findViewById(R.id.view_all_btn)
                            )

                            progressDialog.dismiss()
                        } else {
                            // Uploads are started together and may reply in any order; each reply
                            // reaches uploadReplied once.
                            if (img1Path != "") {
                                uploadImage(postedComment.data!!.id!!, img1Path, img1Bmp)
                            }
                            if (img2Path != "") {
                                uploadImage(postedComment.data!!.id!!, img2Path, img2Bmp)
                            }
                            if (img3Path != "") {
                                uploadImage(postedComment.data!!.id!!, img3Path, img3Bmp)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<Comment>, t: Throwable) {
                    // The post itself failed, so no uploads are started and the picked paths stay
                    // set for another try.
                    progressDialog.dismiss()
                    RMPDialog.defaultDialog(
                        mainActivity,
                        getString(R.string.error_mes)
                    )
                }
            })
        }

        // A null listener means Cancel only dismisses; paths picked in this dialog are cleared
        // when the next dialog opens.
        builder.setNegativeButton(activity.getString(R.string.cancel), null)
        val dialog = builder.create()
        // The transparent window background lets the inflated layout's own background show as the
        // dialog's shape.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Gallery results come back here, and EasyImage turns them into a file and reports the request
     * type given to openGallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            mainActivity,
            object : DefaultCallback() {
                /**
                 * Called once an image has been selected by the user.
                 */
                override fun onImagePicked(
                    imageFile: File?,
                    source: EasyImage.ImageSource?,
                    type: Int
                ) {

                    // The file is decoded twice, once kept at full size for upload and once for a
                    // 400 by 400 center-cropped thumbnail that is only displayed.
                    val bmOriginal = BitmapFactory.decodeFile(imageFile!!.absolutePath)
                    val bmForThumbnail =
                        BitmapFactory.decodeFile(imageFile.absolutePath)
                    val bmThumbnail = ThumbnailUtils.extractThumbnail(bmForThumbnail, 400, 400)

                    // Both bitmaps are rotated with Util.modifyOrientation using the file's path;
                    // a type other than 1, 2 or 3 is ignored.
                    when (type) {
                        1 -> {
                            img1Path = imageFile.absolutePath
                            img1Bmp = Util.modifyOrientation(bmOriginal, img1Path)
                            val bm = Util.modifyOrientation(bmThumbnail, img1Path)
                            img1.setImageBitmap(bm)
                        }

                        2 -> {
                            img2Path = imageFile.absolutePath
                            img2Bmp = Util.modifyOrientation(bmOriginal, img2Path)
                            val bm = Util.modifyOrientation(bmThumbnail, img2Path)
                            img2.setImageBitmap(bm)
                        }

                        3 -> {
                            img3Path = imageFile.absolutePath
                            img3Bmp = Util.modifyOrientation(bmOriginal, img3Path)
                            val bm = Util.modifyOrientation(bmThumbnail, img3Path)
                            img3.setImageBitmap(bm)
                        }
                    }
                }

                // A cancelled pick leaves the slot's earlier path and thumbnail as they were.
                override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {

                    super.onCanceled(source, type)
                }

                // Picker errors are ignored; the slot stays as it was.
                override fun onImagePickerError(
                    e: Exception?,
                    source: EasyImage.ImageSource?,
                    type: Int
                ) {

                }

                fun onImagesPicked(
                    imagesFiles: List<File>,
                    source: EasyImage.ImageSource,
                    type: Int
                ) {

                }
            })
    }

    /**
     * Encodes one bitmap and uploads it as the raw request body for the given comment; an empty
     * path returns without a request and without calling uploadReplied.
     */
    fun uploadImage(commentID: Int, path: String, bmp: Bitmap) {
        if (path == "") {
            return
        }

        val stream = ByteArrayOutputStream()
        // Quality 100 is JPEG's highest setting, so the body is the full-size bitmap at the least
        // compression the format allows.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val bs = stream.toByteArray()

        // Sent as application/octet-stream bytes, not as multipart form data.
        val body =
            RequestBody.create(MediaType.parse("application/octet-stream"), bs)

        APIClient.getClient(mainActivity).create(APIInterface::class.java)
            .uploadImage(commentID, body)
            .enqueue(object : Callback<Comment.Attachments> {
                override fun onResponse(
                    call: Call<Comment.Attachments>,
                    response: Response<Comment.Attachments>
                ) {

                    // A failed upload is counted first, so the progress dialog can close even
                    // while the error dialog is shown.
                    if (response.code() != Constant.OK_CODE) {
                        uploadReplied(false)
                        val errorBody = response.errorBody()
                        val errorMessage = ErrorMessage.from(errorBody)
                        RMPDialog.defaultDialog(
                            mainActivity,
                            getString(R.string.please_try_again_tomorrow)
                        )

                        if (errorMessage?.message == getString(R.string.unauthenticated)) {
                            mainActivity.startLoginActivity()
                        }
                    } else {
                        val attachment = response.body()
                        // the new comment was inserted at the head of the list
                        listComments[0].commentAttachments!!.add(attachment!!)

//                      update list adapter
                        commentAdapter.updateList(
                            listComments, mainView.findViewById(R.id.comments_ctr),
                            mainView.findViewById(R.id.unlock_tv),
                            mainView.findViewById(R.id.not_available_tv),
                            mainView.findViewById(R.id.view_all_btn)
                        )

                        // Counted only after the list is refreshed, so when the last reply closes
                        // the progress dialog the adapter already holds every returned attachment.
                        uploadReplied(true)
                    }
                }

                override fun onFailure(call: Call<Comment.Attachments>, t: Throwable) {
                    uploadReplied(false)
                    RMPDialog.defaultDialog(
                        mainActivity,
                        getString(R.string.error_mes)
                    )
                }
            })
    }

    /**
     * Counts one upload reply: a success in imageCtr, a failure out of imageTotal. Once every picked
     * image has had its reply, success or not, the dialog closes and the counters and paths are
     * cleared, so a later comment does not upload the same images again. The bitmaps are left as
     * they are because the path checks guard them.
     */
    private fun uploadReplied(uploaded: Boolean) {
        // Example with two images, one success and one failure: in either order the counters reach
        // imageCtr 1 and imageTotal 1, and the dialog closes. With three images that all fail,
        // imageTotal goes from 3 to 0 while imageCtr stays 0, and the dialog closes on the last
        // failure.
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
     * Posts an alert update for this plate; an OK reply is not read, and only errors reach the
     * user.
     */
    private fun updateAlert(plateNumberId: Int) {
        APIClient.getClient(mainActivity).create(APIInterface::class.java).updateAlert(Alert(plateNumberId))
            .enqueue(object : Callback<Alert> {
                override fun onResponse(call: Call<Alert>, response: Response<Alert>) {
                    if (response.code() != Constant.OK_CODE) {
                        val errorBody = response.errorBody()
                        val errorMessage = ErrorMessage.from(errorBody)
                        RMPDialog.defaultDialog(
                            mainActivity,
                            getString(R.string.please_try_again_tomorrow)
                        )

                        if (errorMessage?.message == getString(R.string.unauthenticated)) {
                            mainActivity.startLoginActivity()
                        }
                    }
                }

                override fun onFailure(call: Call<Alert>, t: Throwable) {
                    RMPDialog.defaultDialog(
                        mainActivity,
                        getString(R.string.error_mes)
                    )
                }
            })
    }


    companion object {
        /**
         * Hides the activity's filter button and pushes a new instance titled with plate_display;
         * the plate shown comes from RMPManager.selectedPlateNumber, which onCreateView requires
         * to be non-null.
         */
        fun show(activity: FragmentActivity, title: String) {
            val fragment =
                PlateDetailsFragment()
            activity.findViewById<ImageButton>(R.id.filter_plates).visibility = View.GONE
            fragment.push(
                activity,
                activity.getString(R.string.plate_display),
                ""
            )
        }
    }
}
