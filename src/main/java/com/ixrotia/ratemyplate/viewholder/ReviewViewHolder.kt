/*
 * Holds the views of one review row, including a swipe layout with delete and share views, and
 * forwards clicks on the whole row to a listener. The constructor looks up every child view once
 * and installs one click handler. The adapter then calls setOnViewClickListener on each bind to
 * store the listener, the rating and its position. The handler reads those fields only when a
 * click happens, so it reports whatever was bound last.
 */
package com.ixrotia.ratemyplate.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.daimajia.swipe.SwipeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.ui.CustomFontTextView

class ReviewViewHolder(view:View) : RecyclerView.ViewHolder(view) {

    lateinit var swipeLayout: SwipeLayout
    lateinit var bottomWrapper: LinearLayout
    lateinit var delete: CustomFontTextView
    lateinit var share: CustomFontTextView
    lateinit var commentTopLayout: RelativeLayout
    lateinit var reviewer: CustomFontTextView
    lateinit var reviewDate: CustomFontTextView
    lateinit var date: CustomFontTextView
    lateinit var time: CustomFontTextView
    lateinit var category: CustomFontTextView
    lateinit var location: CustomFontTextView
    lateinit var ratingImg: ImageView
    lateinit var deleteLayout: LinearLayout

    /**
     * Stays null until setOnViewClickListener runs, so clicks on a row that was never bound do
     * nothing.
     */
    private var onViewClickListener: OnViewClickListener? = null
    private var review:PlateNumber.Rating ?= null
    /**
     * Starts at 0 and changes only on bind.
     */
    private var pos:Int = 0

    /**
     * Each lookup throws if the inflated layout lacks the id or holds a different view type, so the
     * layout and these fields must change together.
     */
    init {
        swipeLayout = view.findViewById(R.id.swipe_review)
        bottomWrapper = view.findViewById(R.id.bottom_wrapper)
        delete = view.findViewById(R.id.delete)
        share = view.findViewById(R.id.share)
        commentTopLayout = view.findViewById(R.id.comment_top_layout)
        reviewer = view.findViewById(R.id.reviewer_tv)
        reviewDate = view.findViewById(R.id.review_date_tv)
        date = view.findViewById(R.id.date_tv)
        time = view.findViewById(R.id.time_tv)
        category = view.findViewById(R.id.category_tv)
        location = view.findViewById(R.id.location_tv)
        ratingImg = view.findViewById(R.id.rating_img)
        deleteLayout = view.findViewById(R.id.delete_layout)
        view.setOnClickListener {
            if(onViewClickListener != null){
                onViewClickListener!!.onViewClick(it, review,pos)
            }
        }
    }

    /**
     * Overwrites all three stored values together, so a recycled holder reports the new row as
     * long as this is called on every bind.
     */
    fun setOnViewClickListener(listener: OnViewClickListener, review: PlateNumber.Rating, position: Int
    ){
        onViewClickListener = listener
        this.review = review
        pos = position
    }

    interface OnViewClickListener{
        /**
         * The rating is nullable here, but this holder sets it together with the listener, so
         * calls from this holder pass a non-null rating.
         */
        fun onViewClick(view: View, review: PlateNumber.Rating?, position:Int)
    }
}
