/*
 * Holds the views of one plate row: a SwipeLayout whose bottom wrapper shows delete and edit
 * controls, the plate number and name, and counters for comments, alerts and votes. Taps on the
 * root view and on the plate number card both go to the same listener with the bound MyPlate.Other
 * and its position, which setOnViewClickListener stores and must refresh on each bind.
 */
package com.ixrotia.ratemyplate.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import com.daimajia.swipe.SwipeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.ui.CustomFontTextView

class PlateViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private var onViewClickListener: OnViewClickListener? = null
    private var plate: MyPlate.Other? = null
    private var pos: Int = 0

    var plateNumber: CustomFontTextView = view.findViewById(R.id.plate_number)
    var swipeLayout: SwipeLayout = view.findViewById(R.id.swipe_my_plate)
    var bottomWrapper: LinearLayout = view.findViewById(R.id.bottom_wrapper)
    /**
     * delete and edit are text views and get no click handler here, unlike the root view and the
     * plate number card.
     */
    var delete: CustomFontTextView = view.findViewById(R.id.delete)
    var edit: CustomFontTextView = view.findViewById(R.id.edit)

    var plateName: CustomFontTextView = view.findViewById(R.id.plate_name)
    var comment: CustomFontTextView = view.findViewById(R.id.comment_ctr)
    var alert: CustomFontTextView = view.findViewById(R.id.alert_ctr)
    var upVote: CustomFontTextView = view.findViewById(R.id.up_vote_ctr)
    var downVote: CustomFontTextView = view.findViewById(R.id.down_vote_ctr)
    var neutral: CustomFontTextView = view.findViewById(R.id.neutral_ctr)
    var plateNumberCardLayout: LinearLayout = view.findViewById(R.id.plate_number_card_layout)
    var deleteLayout: LinearLayout = view.findViewById(R.id.delete_layout)
    var editLayout: LinearLayout = view.findViewById(R.id.edit_layout)


    init {
        view.setOnClickListener { view -> if (onViewClickListener != null) {
            onViewClickListener!!.onViewClick(view, plate, pos)
        }
        }
        // The card gets its own handler, so a tap on it reaches the listener with the card, not
        // the root, as the view argument.
        plateNumberCardLayout.setOnClickListener { view -> if (onViewClickListener != null) {
            onViewClickListener!!.onViewClick(view, plate, pos) }
        }
    }

    fun setOnViewClickListener(listener: PlateViewHolder.OnViewClickListener, plate: MyPlate.Other, position: Int) {
        this.onViewClickListener = listener
        this.plate = plate
        this.pos = position
    }

    interface OnViewClickListener {
        fun onViewClick(view: View, plate: MyPlate.Other?, position: Int)
    }
}
