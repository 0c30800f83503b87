/*
 * Holds the views of one history row, including a SwipeLayout with a bottom wrapper of delete and
 * action controls, and forwards taps on the whole row to a listener together with the bound
 * History.Datum and its position.
 */
package com.ixrotia.ratemyplate.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.daimajia.swipe.SwipeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.model.History
import com.ixrotia.ratemyplate.ui.CustomFontTextView

class HistoryViewHolder (view: View) : RecyclerView.ViewHolder(view){

    private var onViewClickListener: OnViewClickListener? = null
    private var history: History.Datum? = null
    private var pos: Int = 0

    var plateNumber: CustomFontTextView = view.findViewById(R.id.plate_number)
    var swipeLayout: SwipeLayout = view.findViewById(R.id.swipe_history)

    var bottomWrapper: LinearLayout = view.findViewById(R.id.bottom_wrapper)
    var delete: LinearLayout = view.findViewById(R.id.delete)
    var actionImg: ImageView = view.findViewById(R.id.action)

    var swipeCard: LinearLayout = view.findViewById(R.id.swipe_card)

    init {
        // Only the row's root view gets this handler; the delete and action views get none here.
        view.setOnClickListener {
            view -> if (onViewClickListener != null) {
            onViewClickListener!!.onViewClick(view, history, pos)
        }
        }
    }

    /**
     * Must be called on every bind, since the click handler reads these fields only when the row
     * is tapped.
     */
    fun setOnViewClickListener(listener: HistoryViewHolder.OnViewClickListener, history: History.Datum, position: Int) {
        this.onViewClickListener = listener
        this.history = history
        this.pos = position
    }

    interface OnViewClickListener {
        fun onViewClick(view: View, history: History.Datum?, position: Int)
    }
}
