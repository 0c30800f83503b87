/*
 * Shows the ratings and reviews for one plate number that is read from
 * RMPManager.searchPlateNumber, which must be set before the fragment is created. onCreateView
 * puts the plate in the header, hides the keyboard and calls getPlateDetails. That method fetches
 * the plate asynchronously, counts the votes of the first returned entry and fills the counters,
 * the review list and the review label. The review adapter calls the same method back to reload
 * the screen. Both buttons write the shown plate back into RMPManager.searchPlateNumber before
 * opening the next fragment, so that fragment reads the same plate.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.adapter.ReviewAdapter
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.model.PlateNumber
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontTextView
import com.ixrotia.ratemyplate.ui.RMPDialog
import retrofit2.Call
import retrofit2.Callback
import unnamed.RMPManager

class NewMyPlateDetails : BaseFragment() {
    private lateinit var mainActivity: MainActivity
    private lateinit var mainView: View
    /**
     * Vote tallies for the current fetch; getPlateDetails zeroes them before each request.
     */
    private var upVote = 0
    private var downVote = 0
    private var neutralVote = 0
    private lateinit var reviewAdapter : ReviewAdapter
    /**
     * Holds the first entry's ratings list itself, not a copy, after a fetch that has ratings.
     */
    private lateinit var listRatings : ArrayList<PlateNumber.Rating>
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_new_plate_details, container, false)
        // The cast throws unless the host activity is a MainActivity; its toolbar title and login
        // routing are used below.
        mainActivity = activity as MainActivity
        val title = mainActivity.findViewById<CustomFontTextView>(R.id.toolbar_title)
        title.text = getString(R.string.plate_display)
        mainView = view
        val plateTextView = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv)
        plateTextView.text  = RMPManager.searchPlateNumber
        // hide keyboard
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mainView.windowToken, 0)
        // The !! means a null searchPlateNumber at this point throws instead of sending a request.
        getPlateDetails(RMPManager.searchPlateNumber!!)
        view.findViewById<ImageButton>(R.id.rate_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Copies the header text back into the shared field, which is where
                // RatePlateFragment takes its plate from.
                RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
                RatePlateFragment.show(mainActivity)
            }
        })
        view.findViewById<ImageButton>(R.id.watch_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                RMPManager.searchPlateNumber = mainView.findViewById<CustomFontTextView>(R.id.plate_number_tv).text.toString()
                AddPlateFragment.show(mainActivity)
            }
        })
        return view
    }
    fun getPlateDetails(plateNumber: String) {
        // Zeroing here matters because the adapter callback calls this method again; without it a
        // reload would add its votes on top of the earlier counts.
        upVote = 0
        downVote = 0
        neutralVote = 0
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        val call =
            apiInterface.getSearchPlate(plateNumber, "ratings", "comments", "comments.user", "comments.moderate_comment")
        call.enqueue(object :
            Callback<PlateNumber?> {
            override fun onResponse(
                call: Call<PlateNumber?>,
                response: retrofit2.Response<PlateNumber?>
            ) {
                // The body may be null, and then both message and data below are null.
                val plateNumberJson = response.body()
                val message = plateNumberJson?.message
                // Any message stops the update. Only the unauthenticated text leads to the login
                // screen, and any other message leaves the view as it is.
                if (message != null) {
                    if (message.equals(mainActivity.getString(R.string.unauthenticated))
                    ) {
                        mainActivity.startLoginActivity()
                    }
                } else {
                    val data = plateNumberJson?.data
                    // The shared field takes the list even when it is null, which replaces the
                    // result of an earlier fetch.
                    RMPManager.plateNumber = data
                    // An error status brings no body: the fetch failed.
                    if (data == null) {
                        RMPDialog.defaultDialog(mainActivity, mainActivity.getString(R.string.error_mes))
                        return
                    }
                    // Only the first entry is shown. No entry (no such plate) shows the empty state
                    // below, as a plate without ratings does.
                    val datum = data.getOrNull(0)
                    // Null ratings and values that match none of the three constants are skipped.
                    // For example, LIKE, LIKE, DISLIKE, null gives 2 up, 1 down and 0 neutral.
                    for (rating in datum?.ratings.orEmpty()) {
                        if (rating.rating != null && rating.rating == Constant.LIKE) {
                            upVote++
                        } else if (rating.rating != null && rating.rating == Constant.DISLIKE) {
                            downVote++
                        } else if (rating.rating != null && rating.rating == Constant.NEUTRAL) {
                            neutralVote++
                        }
                    }
                    mainView.findViewById<CustomFontTextView>(R.id.like_tv).text = upVote.toString()
                    mainView.findViewById<CustomFontTextView>(R.id.dislike_tv).text = downVote.toString()
                    mainView.findViewById<CustomFontTextView>(R.id.neutral_tv).text = neutralVote.toString()
                    // The vote icons become visible only on this path, after a response that has
                    // data.
                    mainView.findViewById<ImageView>(R.id.like_btn).visibility = View.VISIBLE
                    mainView.findViewById<ImageView>(R.id.dislike_btn).visibility = View.VISIBLE
                    mainView.findViewById<ImageView>(R.id.neutral_btn).visibility = View.VISIBLE

                    // This branch runs only when the first entry has at least one rating;
                    // otherwise the else clears the list.
                    if (datum != null && datum.ratings!!.size > 0) {
                        data[0].ratings!!.reverse()
                        val linearLayoutManager = LinearLayoutManager(activity)
                        mainView.findViewById<RecyclerView>(R.id.review_recycler_view).layoutManager = linearLayoutManager
                        reviewAdapter = ReviewAdapter(
                            mainActivity,
                            data,
                            object : ReviewAdapter.EventListener {
                                // A reload reads the plate from the shared field again, not from
                                // the plateNumber argument, so the reload follows whatever plate
                                // is stored there.
                                override fun onEvent() {
                                    getPlateDetails(RMPManager.searchPlateNumber!!)
                                }
                            })
                        mainView.findViewById<RecyclerView>(R.id.review_recycler_view).adapter = reviewAdapter
                        listRatings= datum.ratings!!
                        listRatings.reverse()
                        val size = datum.ratings!!.size
                        var review = mainActivity.getString(R.string.reviews)
                        // The extra layout needs more than 2 ratings. When the first rating in the
                        // list belongs to the logged-in user, it needs more than 3: 3 ratings with
                        // the user's first hides it, and 4 shows it.
                        if (size > 2) {
                            if (data[0].ratings!![0].userId == Preference.userID) {
                                if (data[0].ratings!!.size > 3) {
                                    mainView.findViewById<LinearLayout>(R.id.next_feature_layout).visibility = View.VISIBLE
                                } else {
                                    mainView.findViewById<LinearLayout>(R.id.next_feature_layout).visibility = View.GONE
                                }
                            } else {
                                mainView.findViewById<LinearLayout>(R.id.next_feature_layout).visibility = View.VISIBLE
                            }

                        } else {
                            mainView.findViewById<LinearLayout>(R.id.next_feature_layout).visibility = View.GONE
                        }

                        // The count goes in front of the string resource, and an "s " suffix is
                        // added for more than one. For example, 1 gives "1 " plus the word, and 3
                        // gives "3 " plus the word plus "s ". Zero cannot reach this point.
                        if (size == 1) {
                            review = size.toString() + " "+review
                        } else if (size > 1) {
                            review = size.toString() + " "+review + "s "
                        }

                        mainView.findViewById<CustomFontTextView>(R.id.reviews_count).text = review
                    } else {
                        // Removing the adapter clears reviews left over from an earlier fetch. The
                        // counters are reset to match.
                        mainView.findViewById<RecyclerView>(R.id.review_recycler_view).adapter = null

                        mainView.findViewById<CustomFontTextView>(R.id.like_tv).text = "0"
                        mainView.findViewById<CustomFontTextView>(R.id.dislike_tv).text = "0"
                        mainView.findViewById<CustomFontTextView>(R.id.neutral_tv).text = "0"
                        // This label is a fixed literal, not built from the reviews string
                        // resource as above.
                        mainView.findViewById<CustomFontTextView>(R.id.reviews_count).text = "0 Review"
                    }
                }
            }

            // A network or conversion failure shows the error dialog only while the fragment is
            // still attached, because mainActivity may no longer be usable once it is detached.
            override fun onFailure(call: Call<PlateNumber?>, t: Throwable) {
                if (isAdded){
                    RMPDialog.defaultDialog(mainActivity,mainActivity.getString(R.string.error_mes))
                }


            }
        })
    }
    companion object {
        /**
         * Hides the host's filter button before pushing a new instance under the plate_display
         * title. The title argument is not used.
         */
        fun show(activity: FragmentActivity, title : String){
            val fragment = NewMyPlateDetails()
            val filterButton = activity.findViewById<ImageButton>(R.id.filter_plates)
            filterButton.visibility = View.GONE
            fragment.push(
                activity,
                activity.getString(R.string.plate_display),
                ""
            )
        }
    }

}
