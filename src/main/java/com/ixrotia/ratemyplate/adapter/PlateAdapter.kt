/*
 * Shows a list of MyPlate.Other entries in a RecyclerView. Each row sorts its plate's ratings into
 * positive, negative and neutral totals and has swipe-out delete and edit actions. Delete opens a
 * confirm dialog, and confirming calls deletePlateNumber to send the request through APIInterface.
 * Edit and card taps store the plate in RMPManager before showing EditPlateFragment or
 * NewMyPlateDetails. Binding and counting read mainPlateList, which starts as the constructor list
 * and is swapped by updateList, so deletions and item counts follow whichever list was set last.
 */
package com.ixrotia.ratemyplate.adapter

import android.content.DialogInterface
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daimajia.swipe.SwipeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.fragment.EditPlateFragment
import com.ixrotia.ratemyplate.fragment.NewMyPlateDetails
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.model.Rating
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.viewholder.PlateViewHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.RMPManager

/**
 * List adapter for plates
 */
class PlateAdapter(private val activity: FragmentActivity, private val plateList: ArrayList<MyPlate.Other>) : RecyclerView.Adapter<PlateViewHolder>(){

    private var selectedHolder: PlateViewHolder? = null
    /**
     * Backing list for binding and counting. It begins as the same object as plateList, and
     * updateList replaces it by reference, so later deletions change the list passed in there.
     */
    private var mainPlateList: ArrayList<MyPlate.Other> = plateList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_my_plate, parent, false)
        return PlateViewHolder(view)
    }

    /**
     * Requires plateNumber, its ratings and my_alerts to be non-null, since each is read with !!
     * and a null throws during binding.
     */
    override fun onBindViewHolder(holder: PlateViewHolder, position: Int) {

        val plateItem = mainPlateList[position]

        val plateNumRate:ArrayList<Rating> = plateItem.plateNumber!!.ratings!!

        var neutralRate = 0
        var positiveRate = 0
        var negativeRate = 0

        // A rating equal to Constant.LIKE counts as positive, one equal to Constant.DISLIKE counts
        // as negative, and anything else, null included, counts as neutral. For ratings [LIKE,
        // null, DISLIKE, LIKE] the row shows 2 up, 1 down and 1 neutral.
        for(rate in plateNumRate)
        {
            if(rate.rating == null || rate.rating!! != Constant.LIKE)
            {
                if(rate.rating == null || rate.rating!! != Constant.DISLIKE)
                    neutralRate++
                else
                    negativeRate++
            }
            else
            {
                positiveRate++
            }
        }

        holder.plateNumber.text = plateItem.plateNumber!!.plateNumber
        holder.plateName.text   = plateItem.name
        // The alert figure is just the number of entries in my_alerts.
        holder.alert.text       = plateItem.my_alerts!!.size.toString()
        holder.upVote.text      = positiveRate.toString()
        holder.downVote.text    = negativeRate.toString()
        holder.neutral.text     = neutralRate.toString()

        // Dragging from the right edge pulls holder.bottomWrapper out beside the row.
        holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper)

        // Deletion is not sent here; it waits until the user confirms in defaultConditionDialog.
        holder.deleteLayout.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(v: View) {


                        defaultConditionDialog(
                                activity.getString(R.string.delete_plate_number_mes),
                                plateItem.id!!,
                                position)
                    }
                }
        )

        holder.editLayout.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(v: View) {
                        // The chosen plate is stored in RMPManager before the edit fragment is
                        // shown, so it is already set when the fragment opens.
                        RMPManager.selectedPlateNumber = plateItem
                        EditPlateFragment.show(activity)
                    }
                }
        )

        holder.plateNumberCardLayout.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(v: View) {
                        // Both the selected plate and its plate number string are stored before
                        // NewMyPlateDetails is shown with the My Plates title.
                        RMPManager.selectedPlateNumber = plateItem
                        RMPManager.searchPlateNumber = plateItem.plateNumber!!.plateNumber

                        selectedHolder = holder

                        NewMyPlateDetails.show(
                                activity,
                                activity.getString(R.string.nav_my_plates))
                    }
                }
        )

        holder.setOnViewClickListener(
                object : PlateViewHolder.OnViewClickListener{
                    override fun onViewClick(view: View, plate: MyPlate.Other?, position: Int) {
                    }

                }, plateItem, position)

    }

    /**
     * Sends the delete request asynchronously. The callback then chooses by response code between
     * going to login, showing an error and removing the entry locally.
     */
    private fun deletePlateNumber(id: Int, position: Int) {

        val apiInterface = APIClient.getClient(activity).create(APIInterface::class.java)
        apiInterface.deletePlateOnMyList(id).enqueue(object : Callback<PlateNumber> {
            override fun onResponse(call: Call<PlateNumber>, response: Response<PlateNumber>) {

                // Any code other than Constant.OK_CODE is an error. An error message equal to the
                // unauthenticated string sends the user to login; otherwise that message, or the
                // generic error text when none is parsed, is shown. This branch casts activity to
                // MainActivity, so the adapter must be hosted by one.
                if (response.code() != Constant.OK_CODE) {

                    val message = ErrorMessage.from(response.errorBody())
                    if (message?.message == (activity as MainActivity).getString(R.string.unauthenticated)) {
                        activity.startLoginActivity()
                    } else
                        RMPDialog.defaultDialog(activity, message?.message ?: activity.getString(R.string.error_mes))
                } else {

                    // On success the body and its message are read with !!. The server's message
                    // is shown before the entry is removed.
                    val reply = response.body()!!
                    RMPDialog.defaultDialog(activity,reply.message!!)

                    // Removal happens only after the server confirms. The entry is found by its id,
                    // since the list can have changed since the row was bound.
                    mainPlateList.removeAll { it.id == id }

                    // A full refresh is used because removal is by id and no index is tracked.
                    notifyDataSetChanged()
                }
            }

            // A network or conversion failure shows only the generic error and leaves the list
            // unchanged.
            override fun onFailure(call: Call<PlateNumber>, t: Throwable) {
                RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
            }
        })
    }

    /**
     * Builds a confirm dialog with a custom message view. Only the positive button triggers
     * deletion; cancel has no listener, so it just dismisses the dialog.
     */
    private fun defaultConditionDialog(message: String, id: Int, position: Int) {

        val ad = android.app.AlertDialog.Builder(activity)
        ad.setPositiveButton(activity.getString(R.string.delete),
                object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        //********************* Delete code logic goes here *********************//
                        deletePlateNumber(id, position)

                    }
                })
        ad.setNegativeButton(activity.getString(R.string.cancel), null)

        val dialogLayoutView = activity.layoutInflater.inflate(R.layout.dialog_message, null)

        val dialogMessage = dialogLayoutView.findViewById<CustomFontTextView>(R.id.dialog_mess)
        dialogMessage.text = message

        ad.create().apply {
            setView(dialogLayoutView)
            show()
        }
    }

    override fun getItemCount(): Int {
        return mainPlateList.size
    }

    /**
     * Swaps in a filtered list by reference and redraws every row. getItemCount and later
     * deletions then work on this list.
     */
    fun updateList(filteredList: ArrayList<MyPlate.Other>) {

        mainPlateList = filteredList
        notifyDataSetChanged()
    }
}
