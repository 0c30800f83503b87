/*
 * Holds the title view of one settings row and forwards clicks on the row to a listener, passing
 * the settings item and position stored by setOnViewClickListener. That method must be called on
 * each bind before clicks report anything.
 */
package com.ixrotia.ratemyplate.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.model.ProfileSettings

class SettingsViewHolder(view:View):RecyclerView.ViewHolder(view) {

    lateinit var title:TextView

    private var onViewClickListener:OnViewClickListener ?= null
    private var settings:ProfileSettings ?= null
    private var pos:Int = 0

    init{
        title = view.findViewById(R.id.name)
        view.setOnClickListener {
            if(onViewClickListener != null) onViewClickListener!!.onViewClick(it, settings, pos)
        }
    }

    /**
     * Replaces the previous binding, so a recycled holder reports only the latest item.
     */
    fun setOnViewClickListener(
            listener: OnViewClickListener,
            settings: ProfileSettings,
            position: Int){
        onViewClickListener = listener
        this.settings = settings
        pos = position
    }



    interface OnViewClickListener{
        fun onViewClick(view:View, settings: ProfileSettings?, position:Int)
    }
}
