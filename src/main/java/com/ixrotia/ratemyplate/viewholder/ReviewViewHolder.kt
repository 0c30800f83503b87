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

    lateinit var swipe1: SwipeLayout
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

    private var onViewClickListener: OnViewClickListener? = null
    private var review:PlateNumber.Rating ?= null
    private var pos:Int = 0

    /**
     * Each cast throws if the inflated layout lacks the id or holds a different view type, so the
     * layout and these fields must change together.
     */
    init {
        swipe1 = view.findViewById(R.id.swipe_review) as SwipeLayout
        bottomWrapper = view.findViewById(R.id.bottom_wrapper) as LinearLayout
        delete = view.findViewById(R.id.delete) as CustomFontTextView
        share = view.findViewById(R.id.share) as CustomFontTextView
        commentTopLayout = view.findViewById(R.id.comment_top_layout) as RelativeLayout
        reviewer = view.findViewById(R.id.reviewer_tv) as CustomFontTextView
        reviewDate = view.findViewById(R.id.review_date_tv) as CustomFontTextView
        date = view.findViewById(R.id.date_tv) as CustomFontTextView
        time = view.findViewById(R.id.time_tv) as CustomFontTextView
        category = view.findViewById(R.id.category_tv) as CustomFontTextView
        location = view.findViewById(R.id.location_tv) as CustomFontTextView
        ratingImg = view.findViewById(R.id.rating_img) as ImageView
        deleteLayout = view.findViewById(R.id.delete_layout) as LinearLayout
        // Registered once per holder. The lambda reads the fields at click time, so each rebind
        // through setOnViewClickListener changes what a click reports without adding listeners.
        // Clicks before the first bind are ignored.
        view.setOnClickListener {
            if(onViewClickListener != null){
                onViewClickListener!!.onViewClick(it, review,pos)
            }
        }
    }

    fun setOnViewClickListener(listener: OnViewClickListener, review: PlateNumber.Rating, position: Int
    ){
        onViewClickListener = listener
        this.review = review
        pos = position
    }

    interface OnViewClickListener{
        /**
         * This only fires after setOnViewClickListener has stored a review, so review is never
         * null here despite its type.
         */
        fun onViewClick(view: View, review: PlateNumber.Rating?, position:Int)
    }
}
