/*
 * Shows the ratings of the first PlateNumber.Datum in mainList as review rows, each with date,
 * time, category, location, reviewer and a rating icon. Rows whose userId matches
 * Preference.userID get a different header, the your-review label and a visible delete action.
 * That action opens a confirm dialog and then calls deleteRating. The adapter never changes
 * mainList itself; after a successful delete it calls the EventListener so its owner can reload,
 * and getItemCount caps how many ratings appear.
 */
package com.ixrotia.ratemyplate.adapter

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import com.ixrotia.ratemyplate.util.Util
import com.ixrotia.ratemyplate.viewholder.ReviewViewHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adapter class for reviews
 */

class ReviewAdapter(private val activity: MainActivity, private val mainList: List<PlateNumber.Datum> , eventListener: ReviewAdapter.EventListener) : RecyclerView.Adapter<ReviewViewHolder>() {

    /**
     * Set from the constructor in init. deleteRating calls it with !!, so it must stay non-null
     * while a delete is pending.
     */
    var listener: EventListener? = null

    init{
        listener = eventListener
    }

    /**
     * Fired once for each successful rating deletion.
     */
    interface EventListener{
        fun onEvent()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_review,parent,false)

        return ReviewViewHolder(view)
    }

    /**
     * Only mainList[0].ratings is read; any further entries in mainList are not shown.
     */
    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {


        val reviewItems = mainList[0].ratings!![position]
        // The timing field feeds the date and time fields, while createdAt feeds reviewDate. The
        // formatted string is split on spaces, so it needs at least one space or reading index 1
        // throws.
        val temDateAndTime = Util.epochToDateAndTime(reviewItems.timing!!)
        val dateAndTime = temDateAndTime.split(" ")

        holder.reviewDate.text = Util.epochToDate(reviewItems.createdAt!!.toLong())
        holder.date.text = dateAndTime[0]
        holder.time.text = dateAndTime[1]
        holder.category.text = reviewItems.category
        holder.location.text = reviewItems.location
        holder.reviewer.text = reviewItems.username

        // 1 shows the positive icon, -1 the negative and 0 the neutral. Any other value, null
        // included, shows no icon, also in a row reused from another review.
        if (reviewItems.rating == null || reviewItems.rating!! != Constant.LIKE)
        {
            if (reviewItems.rating == null || reviewItems.rating!! != Constant.DISLIKE)
            {
                if (reviewItems.rating == null || reviewItems.rating!! != Constant.NEUTRAL)
                {
                    holder.ratingImg.setImageDrawable(null)
                }
                else
                {
                    holder.ratingImg.setImageResource(R.drawable.platesmallneutralicon)
                }
            }
            else
            {
                holder.ratingImg.setImageResource(R.drawable.platesmallnegativeicon)
            }
        }
        else
        {
            holder.ratingImg.setImageResource(R.drawable.platesmalllpositiveicon)
        }

        // Both branches set the header background and the delete visibility, so a recycled row
        // never keeps another review's owner styling.
        val userID = Preference.userID

        if(reviewItems.userId == null || userID != reviewItems.userId!!) {
            holder.commentTopLayout.setBackgroundResource(R.drawable.commentheader)
            holder.deleteLayout.visibility = View.GONE
        } else {
            holder.reviewer.text = activity.getString(R.string.your_review)
            holder.commentTopLayout.setBackgroundResource(R.drawable.yourcommentheader)
            holder.deleteLayout.visibility = View.VISIBLE
        }

        // The listener captures this row's rating id, and confirming the dialog deletes that id.
        holder.deleteLayout.setOnClickListener(
                object : View.OnClickListener{
                    override fun onClick(v: View) {

                        defaultConditionDialog(reviewItems.id!!)

                    }
                }
        )

        holder.setOnViewClickListener(
                object : ReviewViewHolder.OnViewClickListener{
                    override fun onViewClick(view: View, review: PlateNumber.Rating?, position: Int) {
                    }
                }, reviewItems, position)

    }

    /**
     * The positive button deletes the rating with this id; cancel has no listener and only
     * dismisses the dialog.
     */
    private fun defaultConditionDialog(id: Int) {

        val ad = android.app.AlertDialog.Builder(activity)
        ad.setPositiveButton(activity.getString(R.string.delete),
                object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        //********************* Delete code logic goes here *********************//
                        deleteRating(id)

                    }
                })
        ad.setNegativeButton(activity.getString(R.string.cancel), null)

        val dialogLayoutView = activity.layoutInflater.inflate(R.layout.dialog_message, null)

        val dialogMessage = dialogLayoutView.findViewById<CustomFontTextView>(R.id.dialog_mess)
        dialogMessage.text = activity.getString(R.string.delete_rating_mes)

        ad.create().apply {
            setView(dialogLayoutView)
            show()
        }
    }

    /**
     * Index 0 of mainList and of its ratings is read before any size check, so both must be
     * non-empty. With more than two ratings, three rows show when the first rating is the current
     * user's and two otherwise; with two or fewer, all show. For example, 5 ratings led by the
     * user's gives 3, 5 led by another user gives 2, and 1 rating gives 1.
     */
    override fun getItemCount(): Int {

        if( mainList[0].ratings!![0].userId != null && mainList[0].ratings!![0].userId!! == Preference.userID && mainList[0].ratings!!.size > 2 ) {
            return 3
        } else if( mainList[0].ratings!!.size > 2) {
            return 2
        } else {
            return mainList[0].ratings!!.size
        }
    }

    /**
     * Asynchronous delete that leaves the local list as it is and hands the refresh to
     * listener.onEvent.
     */
    private fun deleteRating(id: Int) {

        val apiInterface = APIClient.getClient(activity).create(APIInterface::class.java)

        apiInterface.deleteRating(id).enqueue(object : Callback<PlateNumber> {
            override fun onResponse(call: Call<PlateNumber>, response: Response<PlateNumber>) {

                // For a non-OK code, an unauthenticated message sends the user to login; any other
                // message, or the generic error text, is shown.
                if (response.code() != Constant.OK_CODE) {

                    val message = ErrorMessage.from(response.errorBody())
                    if (message?.message == activity.getString(R.string.unauthenticated)) {
                        activity.startLoginActivity()
                    } else
                        RMPDialog.defaultDialog(activity, message?.message ?: activity.getString(R.string.error_mes))
                } else {

                    // The body and its message are read with !! on success, and the listener fires
                    // only after the message dialog is shown.
                    val reply = response.body()!!

                    RMPDialog.defaultDialog(activity, reply.message!!)

                    listener!!.onEvent()
                }
            }

            // A transport failure shows the generic error and does not notify the listener.
            override fun onFailure(call: Call<PlateNumber>, t: Throwable) {
                RMPDialog.defaultDialog(activity, activity.getString(R.string.error_mes))
            }
        })
    }
}
