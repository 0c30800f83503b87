/*
 * Holds the views of one comment row in a RecyclerView list, found once when the holder is built,
 * and passes taps on the row to a listener. The click handler set in init reads the listener,
 * comment and position fields at tap time, so the code that binds rows must call
 * setOnViewClickListener each time the holder is reused; until then a tap does nothing.
 */
package com.ixrotia.ratemyplate.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.model.Comment
import com.ixrotia.ratemyplate.ui.CustomFontTextView

class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var onViewClickListener: OnViewClickListener? = null
    private var comment: Comment? = null
    /**
     * Stays 0 until setOnViewClickListener runs.
     */
    private var pos: Int = 0

    var commentTV: CustomFontTextView = view.findViewById(R.id.comment_tv)
    var reviewerTV: CustomFontTextView = view.findViewById(R.id.reviewer_tv)
    var commentDateTv: CustomFontTextView = view.findViewById(R.id.comment_date_tv)
    var commentTopLayout: RelativeLayout = view.findViewById(R.id.comment_top_layout)
    var deleteModerateBtn: ImageButton = view.findViewById(R.id.delete_moderate_comment)
    var img1Display: ImageView = view.findViewById(R.id.img_1_display)
    var img2Display: ImageView = view.findViewById(R.id.img_2_display)
    var img3Display: ImageView = view.findViewById(R.id.img_3_display)

    init {
        view.setOnClickListener { view ->
            if (onViewClickListener != null) {
                onViewClickListener!!.onViewClick(view, comment, pos)
            }
        }
    }

    /**
     * Replaces all three values, so a recycled holder reports its latest item rather than the one
     * it showed before.
     */
    fun setOnViewClickListener(listener: OnViewClickListener, comment: Comment, position: Int) {
        this.onViewClickListener = listener
        this.comment = comment
        this.pos = position
    }

    interface OnViewClickListener {
        fun onViewClick(view: View, comment: Comment?, position: Int)
    }
}
