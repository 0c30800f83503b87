/*
 * Binds history entries into swipeable RecyclerView rows and handles what the user does with each
 * row. A tap on a row stores that entry's plate in RMPManager and opens the plate details screen.
 * The delete button asks for confirmation first, then calls the deleteHistory endpoint through
 * Retrofit and reports the server's reply in a dialog. After a successful delete the adapter calls
 * EventListener.onEvent instead of removing the item from historyList itself, so the owner must
 * reload or update the list.
 */
package com.ixrotia.ratemyplate.adapter

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.daimajia.swipe.SwipeLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.fragment.NewMyPlateDetails
import com.ixrotia.ratemyplate.fragment.PlateDetails2Fragment
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.History
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.viewholder.HistoryViewHolder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import unnamed.RMPManager

/**
 * historyList is held by reference, so getItemCount and binding reflect any change the owner makes
 * to it, but only once a notify call reaches the adapter.
 */
class HistoryAdapter(private val activity: MainActivity,
                     private val historyList: ArrayList<History.Datum>,
                     eventListener: EventListener) : RecyclerView.Adapter<HistoryViewHolder>() {
    /**
     * Always set from the non-null constructor argument in init, which the !! in deletePlateNumber
     * relies on.
     */
    var listener:EventListener? = null
    private lateinit var progressDialog:ProgressDialog

    init {
        listener = eventListener
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view  = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val historyItem:History.Datum = historyList[position]

        // Rating entries (no comment) show an icon for positive (1), neutral (0) or negative rating;
        // comment entries show none, also in a row reused from a rating
        holder.actionImg.setImageDrawable(null)
        if (historyItem.comment_id == null) {
            if (historyItem.rating_value == Constant.LIKE) {
                holder.actionImg.setImageResource(R.drawable.ratedpositiveicon)
            } else if (historyItem.rating_value == Constant.NEUTRAL) {
                holder.actionImg.setImageResource(R.drawable.ratedneutralicon)
            } else {
                holder.actionImg.setImageResource(R.drawable.ratednegativeicon)
            }
        }
        // Items without a plate number stop binding here, so the plate text, swipe setup and both
        // click handlers are set only for entries that have a plate; a reused row drops those of
        // the entry it showed before.
        if (historyItem.plate_number == null) {
            holder.plateNumber.text = ""
            holder.delete.setOnClickListener(null)
            holder.swipeCard.setOnClickListener(null)
            return
        }
        holder.plateNumber.text = historyItem.plate_number!!.plateNumber
        holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        // Registers bottomWrapper as the panel pulled out when the row is dragged from its right
        // edge; holder.delete sits in that revealed area.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper)
        holder.delete.setOnClickListener {
            // The entry id is what the server deletes, so an entry with a null id throws here when
            // the button is tapped.
            defaultConditionDialog(historyItem.id!!)
        }
        holder.swipeCard.setOnClickListener {
            // RMPManager.plateNumber holds a list, so the single plate is wrapped in a one-item
            // list, and searchPlateNumber gets the same plate string; both are set before the
            // details screen is shown.
            var list:ArrayList<PlateNumber.Datum> = ArrayList()
            list.add(historyItem.plate_number!!)
            RMPManager.plateNumber = list
            RMPManager.searchPlateNumber = list[0].plateNumber
            NewMyPlateDetails.show(activity, activity.getString(R.string.nav_my_plates))
        }

        holder.setOnViewClickListener(object : HistoryViewHolder.OnViewClickListener {
            override fun onViewClick(view: View, history: History.Datum?, position: Int) {
            }
        }, historyItem, position)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    private fun deletePlateNumber(id: Int) {
        val apiService = APIClient.getClient(activity).create(APIInterface::class.java)
        val call = apiService.deleteHistory(id)
        call.enqueue(object : Callback<History> {
            override fun onResponse(call: Call<History>, response: Response<History>) {
                // Any status other than Constant.OK_CODE takes this branch, and the reply is read
                // from the error body, not from body().
                if (response.code() != Constant.OK_CODE) {
                    val error = response.errorBody()
                    val responseObject = ErrorMessage.from(error)
                    // An unauthenticated reply sends the user to login; any other message is shown
                    // in a dialog, and a reply without one shows the generic error.
                    if (responseObject?.message == activity.getString(R.string.unauthenticated)) {
                        activity.startLoginActivity()
                    } else {
                        RMPDialog.defaultDialog(activity, responseObject?.message ?: activity.getString(R.string.error_mes))
                    }
                } else {
                    // On success the server's own message is shown and only then is the owner
                    // notified; a success reply with no body or no message throws at the !!.
                    val data: History? = response.body()
                    RMPDialog.defaultDialog(activity, data!!.message!!)
                    listener!!.onEvent()
                }
            }

            // Called when the request could not complete or its reply could not be converted, so
            // no server message is available.
            override fun onFailure(call: Call<History>, t: Throwable) {
                RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
            }
        })
    }

    /**
     * Success is judged by a null message in the body, not by the status code. For a non-success
     * status Retrofit's body() is null, so message is null too, and RMPManager.plateNumber is set
     * to null before the details screen opens. A non-null message other than unauthenticated is
     * dropped without feedback.
     */
    private fun getPlateDetails(plateNumber: String) {
        val apiService = APIClient.getClient(activity).create(APIInterface::class.java)
        val call = apiService.getSearchPlate(plateNumber, "ratings", "comments", "comments.user", "comments.moderate_comment")
        call.enqueue(object : Callback<PlateNumber> {
            override fun onResponse(call: Call<PlateNumber>, response: Response<PlateNumber>) {
                progressDialog.dismiss()
                val data = response.body()
                val message = data?.message
                if (message != null) {
                    if (message == activity.getString(R.string.unauthenticated)) {
                        activity.startLoginActivity()
                    }
                } else {
                    var plateNumber = data?.data
                    RMPManager.plateNumber = plateNumber
                    PlateDetails2Fragment.show(activity, activity.getString(R.string.nav_my_plates))
                }
            }

            override fun onFailure(call: Call<PlateNumber>, t: Throwable) {
                progressDialog.dismiss()
                RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
            }
        })
    }

    /**
     * Only the positive button starts the delete; passing null for the negative button just closes
     * the dialog. The custom message view is attached to the created dialog before show.
     */
    private fun defaultConditionDialog(id: Int) {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setPositiveButton(activity.getString(R.string.delete), object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                deletePlateNumber(id)
            }

        })
        alertDialog.setNegativeButton(activity.getString(R.string.cancel), null)
        val alertDialogView = activity.layoutInflater.inflate(R.layout.dialog_message, null)
        val dialogText = alertDialogView.findViewById<CustomFontTextView>(R.id.dialog_mess)
        dialogText.text = activity.getString(R.string.delete_history_mes)

        val dialog: AlertDialog = alertDialog.create()
        dialog.setView(alertDialogView)
        dialog.show()
    }

    /**
     * Fired only after a delete the server accepted with Constant.OK_CODE, never on errors or
     * failures.
     */
    interface EventListener {
        fun onEvent()
    }

}
