/*
 * Shows the user's plates in two switchable lists, family and others, and lets the user narrow
 * them with a filter panel. onCreateView builds both RecyclerViews from the lists held in
 * RMPManager. onResume then fetches fresh data with the last requested filter, and each successful
 * reply is stored back into RMPManager and pushed into both adapters. The filter panel is driven
 * by two check-mark views: tempSelectedFilter tracks the pending pick and selectedFilter the
 * applied one, and only apply_filter turns the pending pick into a request. The fragment sets the
 * activity's toolbar filter button and filter state when it is created, when the panel changes and
 * when it is destroyed.
 */
package com.ixrotia.ratemyplate.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.ixrotia.ratemyplate.R
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.adapter.PlateAdapter
import com.ixrotia.ratemyplate.data.Constant
import com.ixrotia.ratemyplate.model.ErrorMessage
import com.ixrotia.ratemyplate.model.MyPlate
import com.ixrotia.ratemyplate.network.APIClient
import com.ixrotia.ratemyplate.network.APIInterface
import com.ixrotia.ratemyplate.ui.CustomFontButton
import com.ixrotia.ratemyplate.ui.RMPDialog

import unnamed.RMPManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host must be a MainActivity, because both onAttach and onCreateView cast it to that type.
 */
class MyPlateFragment : BaseFragment(), MainActivity.UpdateDataInterface {

    private lateinit var familyAdapter: PlateAdapter
    private lateinit var othersAdapter: PlateAdapter
    private lateinit var mainActivity : MainActivity
    private lateinit var mainView: View
    /**
     * True while the filter panel and dim overlay are shown. Only setFilterLayoutVisibility
     * changes it, and onShowFilterLayout reads it to decide whether to open or close the panel.
     */
    private var isFilterLayoutVisible : Boolean = false
    /**
     * Holds which list tab is active. It is not reset in onCreateView, so the showRecyclerView
     * call in onResume draws the same tab again.
     */
    private var isFamilyBtnSelected = true
    /**
     * Holds the last requested filter: Constant.DEFAULT, Constant.LIKE, Constant.DISLIKE or 0. The
     * fetch methods set it before sending their request, and onResume and setupFilter read it.
     */
    private var filter = Constant.DEFAULT
    /**
     * Check mark of the choice picked in the open panel but not yet applied.
     */
    private lateinit var tempSelectedFilter: ImageView
    /**
     * Check mark of the last applied filter. onShowFilterLayout falls back to it when the panel is
     * closed without applying.
     */
    private lateinit var selectedFilter: ImageView

    /**
     * setupFilter must run after mainView is assigned, because it finds all of its views through
     * mainView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_my_plate, container, false)
        mainActivity = activity as MainActivity
        mainView = rootView

        // Closes any open soft keyboard, using the new view's window token.
        val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(mainView.windowToken, 0)

        // The toolbar filter button belongs to the activity layout. It is shown here and hidden
        // again in onDestroy.
        val filterImageButton : ImageButton = mainActivity.findViewById(R.id.filter_plates)
        filterImageButton.visibility = View.VISIBLE

        //Add filter onClick for each layout
        setupFilter()

        //Family recycler view
        val familyLayoutManager = LinearLayoutManager(mainActivity)
        rootView.findViewById<RecyclerView>(R.id.family_recycler_view).layoutManager = familyLayoutManager
        // Both adapters start from the lists cached in RMPManager, so those lists must be non-null
        // here or the !! throws. The fetch in onResume then replaces them.
        familyAdapter = PlateAdapter(mainActivity, RMPManager.family!!)
        rootView.findViewById<RecyclerView>(R.id.family_recycler_view).adapter = familyAdapter

        //Others recycler view
        val otherslayoutManager = LinearLayoutManager(mainActivity)
        rootView.findViewById<RecyclerView>(R.id.others_recycler_view).layoutManager = otherslayoutManager
        othersAdapter = PlateAdapter(mainActivity, RMPManager.others!!)
        rootView.findViewById<RecyclerView>(R.id.others_recycler_view).adapter = othersAdapter

        // A tab tap only flips isFamilyBtnSelected and redraws. Nothing is refetched, because one
        // reply fills both lists.
        rootView.findViewById<CustomFontButton>(R.id.family_tab).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                isFamilyBtnSelected = true
                showRecyclerView()
            }
        })

        rootView.findViewById<CustomFontButton>(R.id.other_tab).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                isFamilyBtnSelected = false
                showRecyclerView()
            }
        })

        return rootView
    }

    private fun setupFilter(){

        // Both start on the check mark of the last applied filter (default_cb at first), so a
        // re-created view checks what onResume reloads and `when` in apply_filter has a match.
        tempSelectedFilter = mainView.findViewById(R.id.default_cb)
        selectedFilter = mainView.findViewById(R.id.default_cb)
        // Moves the mark to the one matching filter. For example, filter == Constant.DISLIKE hides
        // default_cb, shows dislike_cb and makes it the pending mark, which the applied mark then
        // copies.
        assignFilter(mainView.findViewById(when (filter) { Constant.LIKE -> R.id.like_cb; Constant.DISLIKE -> R.id.dislike_cb; 0 -> R.id.commented_on_cb; else -> R.id.default_cb }))
        selectedFilter = tempSelectedFilter

        // A row tap only moves the pending mark. Nothing is fetched until apply_filter is pressed.
        mainView.findViewById<RelativeLayout>(R.id.default_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                assignFilter(mainView.findViewById(R.id.default_cb))
            }
        })

        mainView.findViewById<RelativeLayout>(R.id.commented_on_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                assignFilter(mainView.findViewById(R.id.commented_on_cb))

            }
        })

        mainView.findViewById<RelativeLayout>(R.id.like_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                assignFilter(mainView.findViewById(R.id.like_cb))

            }
        })

        mainView.findViewById<RelativeLayout>(R.id.dislike_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                assignFilter(mainView.findViewById(R.id.dislike_cb))
            }
        })

        mainView.findViewById<CustomFontButton>(R.id.apply_filter).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // The pending mark is committed before the panel closes, so a later close through
                // onShowFilterLayout keeps this choice.
                selectedFilter = tempSelectedFilter
                setFilterLayoutVisibility(false)

                // Matches by view identity against the four check marks, and selectedFilter is
                // always one of them. Each branch sends the same value that setupFilter maps back
                // to a mark from filter.
                when(selectedFilter){
                    mainView.findViewById<ImageView>(R.id.like_cb) ->  getFilteredRatingMyPlates(Constant.LIKE)
                    mainView.findViewById<ImageView>(R.id.dislike_cb) ->  getFilteredRatingMyPlates(Constant.DISLIKE)
                    mainView.findViewById<ImageView>(R.id.commented_on_cb) ->  getFilteredRatingMyPlates(0)
                    mainView.findViewById<ImageView>(R.id.default_cb) ->  getMyPlates()
                }
            }
        })
    }

    /**
     * Hides both the applied and pending marks, then shows v and makes it the pending mark, so
     * only v's mark is visible. selectedFilter itself is left unchanged.
     */
    private fun assignFilter(v: ImageView){
        selectedFilter.visibility = View.GONE
        tempSelectedFilter.visibility = View.GONE

        v.visibility = View.VISIBLE
        tempSelectedFilter = v
    }

    /**
     * Keeps the activity's toolbar filter state, isFilterLayoutVisible, the panel and the dim
     * overlay in step with each other.
     */
    private fun setFilterLayoutVisibility(visible : Boolean){
        mainActivity.setToolbarFilter(visible)
        isFilterLayoutVisible = visible

        if(visible){
            mainView.findViewById<LinearLayout>(R.id.filter_layout).visibility = View.VISIBLE
            mainView.findViewById<RelativeLayout>(R.id.dim_layout).visibility = View.VISIBLE
        }
        else{
            mainView.findViewById<LinearLayout>(R.id.filter_layout).visibility = View.GONE
            mainView.findViewById<RelativeLayout>(R.id.dim_layout).visibility = View.GONE
        }

    }

    /**
     * Toggles the panel. Closing it without applying discards the pending pick. For example, with
     * LIKE applied and the dislike row tapped, closing hides dislike_cb, shows like_cb again and
     * resets tempSelectedFilter to like_cb.
     */
    override fun onShowFilterLayout() {
        if(isFilterLayoutVisible){
            setFilterLayoutVisibility(false)
            tempSelectedFilter.visibility = View.GONE
            selectedFilter.visibility = View.VISIBLE
            tempSelectedFilter = selectedFilter
        }
        else{
            setFilterLayoutVisibility(true)
        }
    }

    /**
     * Stores this fragment in the activity's mListener. The cast throws if the host is not a
     * MainActivity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        (context as MainActivity).mListener = this
    }

    /**
     * Undoes onCreateView's change to the activity's toolbar: it hides the filter button and
     * clears the toolbar filter state.
     */
    override fun onDestroy() {
        super.onDestroy()
        val filterImageButton : ImageButton = mainActivity.findViewById(R.id.filter_plates)
        filterImageButton.visibility = View.GONE

        mainActivity.setToolbarFilter(false)
    }

    /**
     * Refetches on every resume with the last requested filter, so coming back to the screen keeps
     * both the tab and the filter.
     */
    override fun onResume() {
        super.onResume()

        showRecyclerView()

        if(filter == Constant.DEFAULT)
            getMyPlates()
        else
            getFilteredRatingMyPlates(filter)

    }

    /**
     * Shows one list and hides the other, then styles the tabs to match. The active tab gets white
     * text and the other gets rmp_blue, and the tab bar gets the background drawable for the
     * matching side.
     */
    private fun showRecyclerView(){
        if(isFamilyBtnSelected){
            mainView.findViewById<RecyclerView>(R.id.family_recycler_view).visibility = View.VISIBLE
            mainView.findViewById<RecyclerView>(R.id.others_recycler_view).visibility = View.GONE

            mainView.findViewById<CustomFontButton>(R.id.family_tab).setTextColor(ContextCompat.getColor(mainActivity, android.R.color.white))
            mainView.findViewById<CustomFontButton>(R.id.other_tab).setTextColor(ContextCompat.getColor(mainActivity, R.color.rmp_blue))

            mainView.findViewById<LinearLayout>(R.id.tabs_layout).setBackgroundResource(R.drawable.tabsplatesleft)
        }
        else{
            mainView.findViewById<RecyclerView>(R.id.family_recycler_view).visibility = View.GONE
            mainView.findViewById<RecyclerView>(R.id.others_recycler_view).visibility = View.VISIBLE

            mainView.findViewById<CustomFontButton>(R.id.family_tab).setTextColor(ContextCompat.getColor(mainActivity, R.color.rmp_blue))
            mainView.findViewById<CustomFontButton>(R.id.other_tab).setTextColor(ContextCompat.getColor(mainActivity, android.R.color.white))

            mainView.findViewById<LinearLayout>(R.id.tabs_layout).setBackgroundResource(R.drawable.tabsplatesright)
        }
    }

    override fun onUpdate(filter: String) {

    }

    /**
     * Fetches the unfiltered plates. filter is reset to Constant.DEFAULT before the request is
     * sent, so onResume and a re-created panel use the default even if this call fails.
     */
    private fun getMyPlates(){
        filter = Constant.DEFAULT
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        // The five string arguments match those in getFilteredRatingMyPlates. Only the endpoint
        // and the filter argument differ.
        apiInterface.getMyPlates("plate_number.comments.comment_attachments", "plate_number.ratings", "plate_number.alerts", "plate_number.comments.user", "plate_number.comments.moderate_comment").enqueue(object : Callback<MyPlate>{
            override fun onResponse(call: Call<MyPlate>, response: Response<MyPlate>) {
                // Only a non-200 reply whose JSON error body carries the unauthenticated message
                // leads to the login screen, and other errors change nothing on screen.
                if(response.code() != Constant.OK_CODE) {
                    val error = response.errorBody()
                    val errorMessage: ErrorMessage? = ErrorMessage.from(error)

                    if(errorMessage?.message == mainActivity.getString(R.string.unauthenticated))
                        mainActivity.startLoginActivity()
                }
                else {
                    // A 200 reply must carry both lists, or the !! calls throw. The lists are
                    // stored in RMPManager first, so a re-created view's adapters start from this
                    // data.
                    val myPlate = response.body()
                    val family = myPlate?.closeOne
                    val others = myPlate?.others

                    RMPManager.family = family
                    RMPManager.others = others

                    familyAdapter.updateList(family!!)
                    othersAdapter.updateList(others!!)
                }
            }

            // The isAdded check guards getString, which throws while the fragment is detached. It
            // also keeps the error dialog from opening for a screen that is already gone.
            override fun onFailure(call: Call<MyPlate>, t: Throwable) {
                if(isAdded){
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            }
        })
    }

    /**
     * Receives Constant.LIKE, Constant.DISLIKE or 0 from apply_filter, or the stored value from
     * onResume. It keeps the value in filter for onResume and setupFilter, and handles the reply
     * exactly as getMyPlates does.
     */
    private fun getFilteredRatingMyPlates(filter: Int){
        this.filter = filter
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        apiInterface.getFilteredByRatingMyPlates(filter,"plate_number.comments.comment_attachments", "plate_number.ratings", "plate_number.alerts", "plate_number.comments.user", "plate_number.comments.moderate_comment").enqueue(object : Callback<MyPlate>{
            override fun onResponse(call: Call<MyPlate>, response: Response<MyPlate>) {
                if(response.code() != Constant.OK_CODE) {
                    val error = response.errorBody()
                    val errorMessage: ErrorMessage? = ErrorMessage.from(error)

                    if(errorMessage?.message == mainActivity.getString(R.string.unauthenticated))
                        mainActivity.startLoginActivity()
                }
                else {
                    val myPlate = response.body()
                    val family = myPlate?.closeOne
                    val others = myPlate?.others

                    RMPManager.family = family
                    RMPManager.others = others

                    familyAdapter.updateList(family!!)
                    othersAdapter.updateList(others!!)
                }
            }

            override fun onFailure(call: Call<MyPlate>, t: Throwable) {
                if(isAdded){
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            }
        })
    }

    private fun getFilteredByCommentMyPlates(filter: Int){
        val apiInterface = APIClient.getClient(mainActivity).create(APIInterface::class.java)
        apiInterface.getFilteredByCommentMyPlates(filter,"plate_number.comments.comment_attachments", "plate_number.ratings", "plate_number.alerts", "plate_number.comments.user", "plate_number.comments.moderate_comment").enqueue(object : Callback<MyPlate>{
            override fun onResponse(call: Call<MyPlate>, response: Response<MyPlate>) {
                if(response.code() != Constant.OK_CODE) {
                    val error = response.errorBody()
                    val errorMessage: ErrorMessage? = ErrorMessage.from(error)

                    if(errorMessage?.message == getString(R.string.unauthenticated))
                        mainActivity.startLoginActivity()
                }
                else {
                    val myPlate = response.body()
                    val family = myPlate?.closeOne
                    val others = myPlate?.others

                    RMPManager.family = family
                    RMPManager.others = others

                    familyAdapter.updateList(family!!)
                    othersAdapter.updateList(others!!)
                }
            }

            override fun onFailure(call: Call<MyPlate>, t: Throwable) {
                if(isAdded){
                    RMPDialog.defaultDialog(mainActivity, getString(R.string.error_mes))
                }
            }
        })
    }

    companion object {

        /**
         * The fragment is created here and handed, with the nav_my_plates title, to clearPush from
         * BaseFragment rather than being added by this method.
         */
        fun show(activity: FragmentActivity) {

            val fragment = MyPlateFragment()
            val title = activity.getString(R.string.nav_my_plates)
            fragment.clearPush(activity, title,"")
        }
    }


}
