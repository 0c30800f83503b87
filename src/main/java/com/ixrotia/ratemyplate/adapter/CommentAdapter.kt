/*
 * Shows at most the first two comments of a list in a RecyclerView, each with up to three
 * attachment thumbnails, a reviewer label and one action button. At bind time the adapter compares
 * Preference.userID with the comment's userId: the user's own comment gets a delete button, and
 * anyone else's gets a report button. The button opens a confirmation dialog. Confirming a delete
 * calls deleteComment; confirming a report first goes through moderateCommentDialog to collect a
 * reason for moderateComment. Both network callbacks change mainList in place and call
 * notifyDataSetChanged, and an unauthenticated error sends the user to login. updateList swaps in
 * a new list and refreshes the caller's counter, unlock message and view-all controls.
 */
package com.ixrotia.ratemyplate.adapter

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.Comment
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.Moderate
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.CustomFontEditText
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.viewholder.CommentViewHolder
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * commentCounter is the caller's label that deleteComment rewrites after a successful delete.
 */
class CommentAdapter(private val activity: MainActivity,
                     private var commentList: ArrayList<Comment>, private val commentCounter: CustomFontTextView)
    : RecyclerView.Adapter<CommentViewHolder>() {

    /**
     * Starts as the same ArrayList object the caller passed in, so removeAt in deleteComment also
     * shrinks the caller's list until updateList points mainList elsewhere.
     */
    private var mainList = commentList

    /* ================================
     ============ RV METHODS ==========
     ================================ */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val itemView =  LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_comment, parent, false)
        return CommentViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val commentItems = mainList[position]
        val attachments = commentItems.commentAttachments

        holder.commentTV.text = commentItems.comment
        holder.commentDateTv.text = commentItems.createdDate

        // Slot order matches attachment indices, so the attachment at index i is shown in slot i.
        val imgList = ArrayList<ImageView>()
        imgList.add(holder.img1Display)
        imgList.add(holder.img2Display)
        imgList.add(holder.img3Display)

        if (attachments != null && attachments.isNotEmpty()){
            // A reused row drops the images (and pending loads) of the comment it showed before.
            imgList.forEach { it.visibility = View.VISIBLE; Picasso.with(activity).cancelRequest(it); it.setImageDrawable(null) }
            // Each listener checks the attachment count, so tapping a slot with no matching
            // attachment does nothing. A tap previews the full image URL, not the thumbnail.
            holder.img1Display.setOnClickListener {
                if (attachments.size > 0)
                    imagePreviewDialog(attachments[0].image!!)
            }
            holder.img2Display.setOnClickListener {
                if (attachments.size > 1)
                    imagePreviewDialog(attachments[1].image!!)
            }
            holder.img3Display.setOnClickListener {
                if (attachments.size > 2)
                    imagePreviewDialog(attachments[2].image!!)
            }

            // Only indices 0 to 2 are loaded. With five attachments, index stops at 3 and the
            // remaining iterations do nothing. With two attachments, the third slot stays visible
            // but holds no drawable.
            var index = 0
            for (item in attachments) {
                if (index < 3) {
                    Picasso.with(activity).load(attachments[index].thumbnail).into(imgList[index])
                    index++
                }
            }
        } else {
            // Without attachments, all three slots are removed from the layout rather than left
            // blank.
            holder.img1Display.visibility = View.GONE
            holder.img2Display.visibility = View.GONE
            holder.img3Display.visibility = View.GONE
        }


        val loggedInUserID = Preference.userID
        val ownUserID = commentItems.userId
        // A comment with a null userId counts as someone else's, so it gets the report icon and
        // the author's nickname.
        if (ownUserID == null || loggedInUserID != ownUserID) {
            holder.commentTopLayout.setBackgroundResource(R.drawable.commentheader)
            holder.deleteModerateBtn.setImageResource(R.drawable.smallreport)
            holder.deleteModerateBtn.visibility = View.VISIBLE

            if (commentItems.user != null) {
                holder.reviewerTV.text = commentItems.user!!.nickname
            } else {
                holder.reviewerTV.text = "unknown"
            }

            // Any existing moderation record hides the report button. While moderated is 0, the
            // comment text is replaced with the under-consideration message.
            if (commentItems.moderateComment != null) {
                if (commentItems.moderateComment!!.moderated == 0) {
                    // waiting to be moderated
                    holder.commentTV.text = activity.getString(R.string.under_consideration)
                }
                holder.deleteModerateBtn.visibility = View.INVISIBLE
            }
        }
        else {
            holder.reviewerTV.text = activity.getString(R.string.your_review)
            holder.commentTopLayout.setBackgroundResource(R.drawable.yourcommentheader)
            holder.deleteModerateBtn.setImageResource(R.drawable.smalldelete)
            holder.deleteModerateBtn.visibility = View.VISIBLE
        }

        // Ownership is checked again from Preference.userID when tapped, not when bound. The
        // bind-time position is passed through the dialogs to the network callbacks.
        holder.deleteModerateBtn.setOnClickListener{
            val loggedID = Preference.userID
            val ownerID = commentItems.userId
            if (ownerID == null || loggedID != ownerID) {
                val message = activity.getString(R.string.report_comment_confirmation)
                defaultConditionDialog(message, commentItems.id!!,false , position)
            }
            else {
                val message = activity.getString(R.string.delete_comment_confirmation)
                defaultConditionDialog(message,commentItems.id!!, true, position)
            }
        }

        holder.setOnViewClickListener(object : CommentViewHolder.OnViewClickListener {
                override fun onViewClick(view: View, comment: Comment?, position: Int) {
                }
        }, commentItems, position)
    }


    /**
     * Caps the visible rows at two. For example, five comments give two rows, and updateList
     * announces the other three.
     */
    override fun getItemCount(): Int {
        return if (mainList.size <= 2) {
            mainList.size
        } else {
            2
        }
    }


    /* ================================
     ========== OTHER METHODS =========
     ================================ */

    private fun deleteComment(id: Int, position: Int) {
        APIClient.getClient(activity).create(APIInterface::class.java)
                .deleteComment(id)
                .enqueue(object : Callback<Comment> {
                    override fun onResponse(call: Call<Comment>, response: Response<Comment>) {
                        when(response.code()) {
                            Constant.OK_CODE -> {
                                // Removes by the position captured at bind time.
                                // notifyDataSetChanged then rebinds every row, so the listeners
                                // pick up the shifted positions.
                                mainList.removeAt(position)
                                notifyDataSetChanged()

                                // Counter examples: 0 left gives "Comment", 1 gives "Comment 1", 3
                                // gives "Comments 3".
                                var listComments = "Comment"
                                val returnSize = mainList.size
                                if (returnSize == 1)
                                    listComments = "Comment $returnSize"
                                else if (returnSize > 1)
                                    listComments = "Comments $returnSize"
                                commentCounter.text = listComments
                            }
                            else -> {
                                //on error
                                val errorInst = ErrorMessage.from(response.errorBody())
                                val errorMessage = errorInst?.message

                                // send the user back to login when the session is no longer valid
                                if (errorMessage == activity.getString(R.string.unauthenticated)) {
                                    activity.startLoginActivity()
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<Comment>, t: Throwable) {
                        // Reached when the request gets no HTTP response at all, and shows a
                        // generic error dialog.
                        RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
                    }
                })
    }

    private fun moderateComment(id: Int, position: Int, reason: String) {
        APIClient.getClient(activity).create(APIInterface::class.java)
                .postModerateComment(Comment(id).apply { this.reason = reason })
                .enqueue(object : Callback<Moderate> {
                    override fun onResponse(call: Call<Moderate>, response: Response<Moderate>) {
                        when(response.code()) {
                            Constant.OK_CODE -> {
                                // The returned record is copied with moderated set to 0. The
                                // rebind therefore shows the under-consideration text and hides
                                // the report button for that row.
                                val moderate = response.body()!!.data!!
                                val moderateComment = Moderate(moderate.id!!,moderate.commentID!!, moderate.userId!!,
                                        moderate.createdAt!!, moderate.updatedAt!!, 0)

                                mainList[position].moderateComment = moderateComment
                                notifyDataSetChanged()
                                RMPDialog.defaultDialog(activity,
                                        activity.getString(R.string.report_has_been_submitted))
                            }
                            else -> {
                                //on error
                                val errorInst = ErrorMessage.from(response.errorBody())
                                val errorMessage = errorInst?.message

                                // send the user back to login when the session is no longer valid
                                if (errorMessage == activity.getString(R.string.unauthenticated))
                                    activity.startLoginActivity()
                            }
                        }
                    }

                    override fun onFailure(call: Call<Moderate>, t: Throwable) {
                        RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
                    }
                })
    }


    /**
     * Replaces the backing list rather than adding to it. The other views passed in belong to the
     * screen hosting the list, and this method sets their text and visibility.
     */
    fun updateList(list: ArrayList<Comment>, commentTxt: CustomFontTextView, unlockTxt: CustomFontTextView, notAvailableTxt: CustomFontTextView, viewAllBtn: CustomFontButton) {
        mainList = list
        notifyDataSetChanged()

        var listComments = "Comment"
        val returnSize = mainList.size

        if (returnSize == 1)
            listComments = "Comment $returnSize"
        else if (returnSize > 1)
            listComments = "Comments $returnSize"

        val message1 = activity.getString(R.string.unlock_comments_mes_1)
        val message2 = activity.getString(R.string.unlock_comments_mes_2)
        // The count of comments beyond the two shown rows. Seven comments give 5, so the message
        // becomes message1, then 5, then message2.
        val moreComments = returnSize - 2

        commentTxt.text = listComments
        // With two or fewer comments, every comment is already visible, so the unlock text,
        // view-all button and not-available label are all hidden.
        if (returnSize <= 2) {
            unlockTxt.visibility = View.GONE
            viewAllBtn.visibility = View.GONE
            notAvailableTxt.visibility = View.GONE
        } else {
            val finalMessage = "$message1 $moreComments $message2"
            unlockTxt.text = finalMessage
            unlockTxt.visibility = View.VISIBLE
            viewAllBtn.visibility = View.VISIBLE
            notAvailableTxt.visibility = View.VISIBLE
        }
    }


    /* ================================
     ========== DIALOG METHODS ========
     ================================ */

    private fun defaultConditionDialog(message: String, id: Int, isDelete: Boolean, position: Int) {
        val builder = AlertDialog.Builder(activity)
        // For a delete, OK deletes immediately. For a report, OK opens a second dialog that asks
        // for a reason before anything is sent.
        builder.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
            if (isDelete) {
                deleteComment(id, position)
            } else {
                moderateCommentDialog(id, position)
            }
        }
        builder.setNegativeButton(activity.getString(R.string.cancel), null)

        // Inflated without a parent because the dialog hosts the view through setView.
        val dialogItems = activity.layoutInflater.inflate(R.layout.dialog_message, null)
        val deleteMes = dialogItems.findViewById<CustomFontTextView>(R.id.dialog_mess)
        deleteMes.text = message

        val dialog = builder.create()
        dialog.setView(dialogItems)
        dialog.show()
    }

    private fun moderateCommentDialog(id: Int, position: Int) {
        val builder = AlertDialog.Builder(activity)
        val dialogItems = activity.layoutInflater.inflate(R.layout.dialog_moderation_dialog, null)

        builder.setPositiveButton(activity.getString(R.string.send)) { _, _ ->
            val reasonEditText = dialogItems.findViewById<CustomFontEditText>(R.id.reason)
            val reasonText = reasonEditText.text.toString()
            moderateComment(id, position, reasonText)
        }

        builder.setNegativeButton(activity.getString(R.string.cancel), null)

        val dialog = builder.create()

        dialog.setView(dialogItems)
        dialog.show()
    }

    /**
     * Loads the full-size image URL into a preview dialog that has only a cancel button.
     */
    private fun imagePreviewDialog(imageUrl: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setNegativeButton(activity.getString(R.string.cancel), null)
        val dialogItems = activity.layoutInflater.inflate(R.layout.dialog_image_preview, null)
        val preview = dialogItems.findViewById<ImageView>(R.id.image_prev)
        Picasso.with(activity)
                .load(imageUrl)
                .into(preview)
        val dialog = builder.create()
        dialog.setView(dialogItems)
        dialog.show()
    }

}
