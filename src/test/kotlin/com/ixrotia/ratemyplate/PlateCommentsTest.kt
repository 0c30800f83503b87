/*
 * Exercises the plate details screens with their comments: counts, the two newest comments,
 * posting with gallery images, deleting and reporting comments, and the image preview. plate()
 * builds the data through api() as two fresh users, then openEntry or openSearched fills an
 * RMPManager field and calls the fragment's static show(). Images are picked by answering the
 * activity's ACTION_GET_CONTENT request with a content Uri registered on the shadow content
 * resolver. Results are read both from the comment rows and from the server through searched().
 */
package com.ixrotia.ratemyplate

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.fragment.PlateDetails2Fragment
import com.ixrotia.ratemyplate.fragment.PlateDetailsFragment
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.viewholder.CommentViewHolder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.RMPManager
import java.io.ByteArrayInputStream
import java.io.File

/** The plate details with comments, shown through their own show() from MainActivity. */
class PlateCommentsTest : AppTest() {

    private lateinit var main: MainActivity
    private lateinit var me: User
    private lateinit var other: User
    private val http = OkHttpClient()
    /**
     * One plate number per test instance, shared by plate(), searched() and the screens opened.
     */
    private val number = "PC" + System.nanoTime() % 100000000

    /** Two new users and the plate rated 1 by other and -1 by me, with comments "c1".."cN" from other, me, … in turn. */
    private fun plate(comments: Int, watched: Boolean = true): Int {
        me = newUser("me")
        other = newUser("other")
        // Watched as plate_type 0, so the plate is listed in RMPManager.others, which openEntry
        // reads.
        if (watched) api("POST", "my-plates", mapOf("plate_number" to number, "plate_type" to 0, "name" to "Car"), me.token)
        api("POST", "ratings", mapOf("plate_number" to number, "rating" to 1), other.token)
        api("POST", "ratings", mapOf("plate_number" to number, "rating" to -1), me.token)
        val id = searched(me)["id"].asInt
        for (n in 1..comments) api("POST", "comment", mapOf("plate_number_id" to id, "comment" to "c$n"), (if (n % 2 == 1) other else me).token)
        return id
    }

    /**
     * The first match for the plate number; the comments array in it is in posting order, oldest
     * first.
     */
    private fun searched(user: User): JsonObject =
        api("GET", "plate-numbers?filters[plate_number]=$number", token = user.token)["data"].asJsonArray[0].asJsonObject

    /** PlateDetailsFragment for the My Plates entry, as MainActivity loaded it. */
    private fun openEntry() {
        main = startMain(me)
        // single() requires that MainActivity loaded exactly one "others" entry, so plate() must
        // have run with watched = true.
        RMPManager.selectedPlateNumber = RMPManager.others!!.single()
        PlateDetailsFragment.show(main, "")
    }

    /** PlateDetails2Fragment for the list the app's plate search returns. */
    private fun openSearched() {
        main = startMain(me)
        // Fetched synchronously through the app's own client with the comment relations included,
        // so the screen gets the same structure a search would produce.
        RMPManager.plateNumber = APIClient.getClient(main).create(APIInterface::class.java)
            .getSearchPlate(number, "ratings", "comments", "comments.user", "comments.moderate_comment").execute().body()!!.data
        PlateDetails2Fragment.show(main, "")
    }

    private fun text(id: Int) = current(main)!!.view<TextView>(id).text.toString()

    private fun shown(id: Int) = current(main)!!.view<View>(id).visibility == View.VISIBLE

    private fun rows(): List<CommentViewHolder> {
        val list = current(main)!!.view<RecyclerView>(R.id.comment_recycler_view)
        // A layout pass so the list has child views to read; without it childCount can be 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as CommentViewHolder }
    }

    /**
     * Writes a blank bitmap as JPEG, then sets the EXIF orientation tag on the file; 40 by 20 with
     * ROTATE_90 is expected to upload as 20 by 40.
     */
    private fun jpeg(width: Int, height: Int, orientation: Int): ByteArray {
        val file = File(main.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file.readBytes()
    }

    /** Taps the dialog's image slot and answers the gallery pick with the image. */
    private fun pick(dialog: AlertDialog, slot: Int, image: ByteArray) {
        dialog.findViewById<View>(slot).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The Uri embeds the slot id, so each slot gets its own registered stream.
        val uri = Uri.parse("content://gallery/$slot")
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Opens Rate from the screen and comes Back, which builds the screen's view again. */
    private fun backFromRate() {
        current(main)!!.view<View>(R.id.rate_btn).performClick()
        // Pending fragment transactions are executed after each step, so the screen is rebuilt
        // before the test reads it again.
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
    }

    /** Posts the text from a new comment dialog, with the image in its first slot when given, and waits until it heads the list. */
    private fun post(text: String, image: ByteArray? = null) {
        current(main)!!.view<View>(R.id.comment_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (image != null) pick(dialog, R.id.img_1, image)
        dialog.findViewById<EditText>(R.id.comment_et).setText(text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Done only when the text heads the list and no dialog is left showing, which also covers
        // the waiting dialog during uploads.
        idleUntil("the comment posted") { rows()[0].commentTV.text == text && ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    /**
     * Attachments of the newest comment, the last entry in the server's list.
     */
    private fun attachments(): Int = searched(me)["comments"].asJsonArray.last().asJsonObject["comment_attachments"].asJsonArray.size()

    /** Images picked in a cancelled dialog don't go with the next comment ("no photos"). */
    private fun postAfterACancelledPick() {
        current(main)!!.view<View>(R.id.comment_btn).performClick()
        pick(ShadowDialog.getLatestDialog() as AlertDialog, R.id.img_1, jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        post("no photos")
        assertEquals(0, attachments())
    }

    /** An upload refused because its comment went meanwhile still ends the wait, and the next comment posts its image. */
    private fun postWithARefusedUpload() {
        current(main)!!.view<View>(R.id.comment_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        pick(dialog, R.id.img_1, jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        dialog.findViewById<EditText>(R.id.comment_et).setText("gone")
        // Runs tasks already queued on the looper before the submit, so the submit itself starts
        // from an idle queue.
        shadowOf(main.mainLooper).idle()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // One task is enough to show the waiting dialog, which must be a new dialog rather than
        // the comment dialog.
        shadowOf(main.mainLooper).runOneTask()
        val waiting = ShadowDialog.getLatestDialog()
        assertTrue(waiting.isShowing && waiting !== dialog)
        // Polls the server until the comment exists, then deletes it so the image upload that
        // follows is refused.
        while (searched(me)["comments"].asJsonArray.last().asJsonObject["comment"].asString != "gone") Thread.sleep(10)
        api("DELETE", "comment/" + searched(me)["comments"].asJsonArray.last().asJsonObject["id"].asInt, token = me.token)
        idleUntil("the wait closed") { !waiting.isShowing }
        // A comment posted afterwards must still upload its image, proving the refused upload left
        // nothing behind.
        post("after", jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        assertEquals(1, attachments())
    }

    /**
     * Downloads with a plain OkHttp client, outside the app's own client.
     */
    private fun bytes(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }

    @Test
    fun openShowsCountsNewestTwoCommentsAndMarksTheEntrysAlertsRead() {
        plate(3)
        openEntry()
        // Three comments from plate(3) give the entry three alerts before it is opened.
        assertEquals(3, RMPManager.others!!.single().my_alerts!!.size)

        assertEquals(listOf(number, "1", "1"), listOf(R.id.plate_number_tv, R.id.like_tv, R.id.dislike_tv).map { text(it) })
        assertEquals("Comments 3", text(R.id.comments_ctr))
        assertEquals(listOf("c3", "c2"), rows().map { it.commentTV.text.toString() })
        assertEquals(listOf(other.nickname, main.getString(R.string.your_review)), rows().map { it.reviewerTV.text.toString() })
        // Only two comments are shown, so 3 - 2 = 1 is offered to unlock.
        assertEquals("Unlock 1 more comments", text(R.id.unlock_tv))
        assertTrue(shown(R.id.unlock_tv))
        backFromRate()
        // Counts and comments must survive the view being rebuilt by backFromRate.
        assertEquals(listOf("1", "1", "c3"), listOf(text(R.id.like_tv), text(R.id.dislike_tv), rows()[0].commentTV.text.toString()))
        idleUntil("the alerts marked read") {
            // Opening the entry is expected to mark its alerts read on the server, so the list
            // empties after some time.
            api("GET", "my-plates", token = me.token)["others"].asJsonArray[0].asJsonObject["my_alerts"].asJsonArray.size() == 0
        }
    }

    @Test
    fun postACommentWithThreeGalleryImagesUploadsThemAndHeadsTheList() {
        plate(2, watched = false)
        openSearched()
        assertEquals(listOf(number, "1", "1"), listOf(R.id.plate_number_tv, R.id.like_tv, R.id.dislike_tv).map { text(it) })
        assertEquals(listOf("c2", "c1"), rows().map { it.commentTV.text.toString() })
        // With exactly two comments nothing is hidden, so there is nothing to unlock.
        assertFalse(shown(R.id.unlock_tv))
        backFromRate()
        assertEquals(listOf("1", "1", "c2"), listOf(text(R.id.like_tv), text(R.id.dislike_tv), rows()[0].commentTV.text.toString()))

        current(main)!!.view<View>(R.id.comment_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        assertEquals(2, searched(me)["comments"].asJsonArray.size())

        current(main)!!.view<View>(R.id.comment_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.add_comment), dialog.findViewById<TextView>(R.id.dialog_mess).text.toString())
        pick(dialog, R.id.img_1, jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90))
        pick(dialog, R.id.img_2, jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        pick(dialog, R.id.img_3, jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        for (slot in listOf(R.id.img_1, R.id.img_2, R.id.img_3))
            assertTrue(dialog.findViewById<ImageButton>(slot).drawable is BitmapDrawable)
        dialog.findViewById<EditText>(R.id.comment_et).setText("with photos")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idleUntil("the comment and its uploads") { rows()[0].commentTV.text == "with photos" && ShadowDialog.getLatestDialog()?.isShowing == false }

        assertEquals("Comments 3", text(R.id.comments_ctr))
        // The new comment makes three, so one is again hidden behind unlock.
        assertEquals("Unlock 1 more comments", text(R.id.unlock_tv))
        assertTrue(shown(R.id.unlock_tv))
        val head = rows()[0]
        assertEquals(main.getString(R.string.your_review), head.reviewerTV.text.toString())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(head.img1Display, head.img2Display, head.img3Display).map { it.visibility })
        val posted = searched(me)["comments"].asJsonArray.last().asJsonObject
        assertEquals("with photos", posted["comment"].asString)
        val images = posted["comment_attachments"].asJsonArray.map { it.asJsonObject["image"].asString }
        assertEquals(3, images.size)
        val first = bytes(images[0]).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The first image was 40 wide and 20 high with ROTATE_90, so the upload is expected as 20
        // wide and 40 high.
        assertEquals(listOf(20, 40), listOf(first.width, first.height))

        postAfterACancelledPick()
        // A row that showed three thumbnails, reused for a comment with one, shows only that one.
        idleUntil("the three thumbnails") { SystemClock.sleep(50); rows()[1].img3Display.drawable != null }
        post("one photo", jpeg(30, 30, ExifInterface.ORIENTATION_NORMAL))
        idleUntil("its thumbnail") { SystemClock.sleep(50); rows()[0].img1Display.drawable != null }
        // The head row shows only its one image, so slots 2 and 3 must not keep thumbnails from
        // earlier binds.
        assertEquals(listOf(null, null), listOf(rows()[0].img2Display.drawable, rows()[0].img3Display.drawable))

        postWithARefusedUpload()
    }

    @Test
    fun postingOnTheMyPlatesEntryDropsACancelledPickAndARefusedUploadEndsTheWait() {
        plate(1)
        openEntry()
        postAfterACancelledPick()
        postWithARefusedUpload()
    }

    @Test
    fun deleteOwnCommentAndReportAnothersWhichThenReadsUnderConsideration() {
        plate(3)
        openEntry()
        // plate(3) shows c3 from other first and c2 from me second.
        val (others, mine) = rows()
        assertTrue(others.deleteModerateBtn.visibility == View.VISIBLE && mine.deleteModerateBtn.visibility == View.VISIBLE)

        // A failed delete leaves the count at 3, checked right after.
        behindGateway {
            mine.deleteModerateBtn.performClick()
            clickDialogButton(BUTTON_POSITIVE)
            awaitReply()
        }
        assertEquals("Comments 3", text(R.id.comments_ctr))
        assertEquals(main.getString(R.string.delete_comment_confirmation), dialogAfter { mine.deleteModerateBtn.performClick() })
        clickDialogButton(BUTTON_POSITIVE)
        idleUntil("the comment deleted") { text(R.id.comments_ctr) == "Comments 2" }
        assertEquals(listOf("c3", "c1"), rows().map { it.commentTV.text.toString() })
        // The screen shows newest first while the server lists oldest first, so the same two
        // comments appear in opposite orders.
        assertEquals(listOf("c1", "c3"), searched(me)["comments"].asJsonArray.map { it.asJsonObject["comment"].asString })

        // Row 0 is now other's c3, so its button asks to report rather than delete.
        assertEquals(main.getString(R.string.report_comment_confirmation), dialogAfter { rows()[0].deleteModerateBtn.performClick() })
        clickDialogButton(BUTTON_POSITIVE)
        val reason = ShadowDialog.getLatestDialog() as AlertDialog
        reason.findViewById<EditText>(R.id.reason).setText("Rude")
        assertEquals(main.getString(R.string.report_has_been_submitted), dialogAfter { reason.getButton(BUTTON_POSITIVE).performClick() })
        assertEquals(main.getString(R.string.under_consideration), rows()[0].commentTV.text.toString())
        assertEquals(View.INVISIBLE, rows()[0].deleteModerateBtn.visibility)
        val report = searched(other)["comments"].asJsonArray.last().asJsonObject["moderate_comment"].asJsonObject
        // The report is stored unmoderated ("0") with the given reason.
        assertEquals(listOf("0", "Rude"), listOf(report["moderated"].asString, report["reason"].asString))
    }

    @Test
    fun tappingAThumbnailOpensTheImageInThePreview() {
        plate(1, watched = false)
        // Reads the comment as other, who wrote c1 in plate(1).
        val comment = searched(other)["comments"].asJsonArray[0].asJsonObject["id"].asInt
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Attaches a 30 by 50 PNG to that comment directly over HTTP as other, so the screen
        // starts with a thumbnail.
        http.newCall(Request.Builder().url("http://localhost:8000/api/attachments/$comment").header("Authorization", "Bearer ${other.token}")
            .post(RequestBody.create(MediaType.parse("image/png"), png)).build()).execute().close()
        openSearched()

        val thumbnail = rows()[0].img1Display
        assertEquals(View.VISIBLE, thumbnail.visibility)
        thumbnail.performClick()
        val preview = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ImageView>(R.id.image_prev)
        // Picasso batches its results for 200 ms of the (paused) clock before it sets them.
        idleUntil("the image loaded") { SystemClock.sleep(50); preview.drawable != null }
        val shown = (preview.drawable as BitmapDrawable).bitmap
        // The preview shows the image at its uploaded size of 30 by 50.
        assertEquals(listOf(30, 50), listOf(shown.width, shown.height))
    }
}
