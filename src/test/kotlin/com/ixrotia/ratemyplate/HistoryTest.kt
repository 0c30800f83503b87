/*
 * Exercises the History tab of MainActivity against the live API. Each test creates a fresh user,
 * makes ratings and comments through api(), opens the tab and reads rows from its RecyclerView.
 * openHistory must run first, because row() and rows() take the list it returns. row() waits for
 * the expected adapter count and forces a layout pass before it looks up a holder. Rows are
 * compared as the plate text paired with the resource id of the action icon, where 0 means the row
 * has no drawable.
 */
package com.ixrotia.ratemyplate

import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.fragment.NewMyPlateDetails
import com.ixrotia.ratemyplate.viewholder.HistoryViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HistoryTest : AppTest() {

    /**
     * Suffix that keeps this run's plate numbers from matching plates made by earlier runs; a
     * nanoTime ending in ...1234567 gives 34567 and plates such as "HA34567".
     */
    private val n = System.nanoTime() % 100000

    /**
     * Posts a rating and returns the plate_number_id from the reply's data object, which comment()
     * needs to address the same plate.
     */
    private fun rate(user: User, plate: String, rating: Int) =
        api("POST", "ratings", mapOf("plate_number" to plate, "rating" to rating), user.token)["data"].asJsonObject["plate_number_id"].asInt

    private fun comment(user: User, plateId: Int) = api("POST", "comment", mapOf("plate_number_id" to plateId, "comment" to "Seen"), user.token)

    /** Opens the History tab and returns its list once it shows count rows. */
    private fun openHistory(user: User, count: Int): RecyclerView {
        val main = startMain(user)
        main.view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        val list = current(main)!!.view<RecyclerView>(R.id.history_recycler_view)
        // Waits on the adapter's item count rather than the child count, since rows only become
        // children after a layout pass.
        idleUntil("$count history rows") { list.adapter?.itemCount == count }
        return list
    }

    /**
     * Covers only the holders currently attached as children, so after scrolling it reflects the
     * visible window rather than every row.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as HistoryViewHolder }

    private fun row(list: RecyclerView, count: Int, position: Int): HistoryViewHolder {
        idleUntil("$count history rows") { list.adapter?.itemCount == count }
        // Unspecified measure specs followed by a 1000x2000 layout make the list bind holders;
        // without this pass findViewHolderForAdapterPosition can return null and the cast throws.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position) as HistoryViewHolder
    }

    /**
     * Comment rows carry no drawable, so they read as 0 here and can be compared side by side with
     * the icon resource ids of rating rows.
     */
    private fun icon(row: HistoryViewHolder) = row.actionImg.drawable?.let { shadowOf(it).createdFromResId } ?: 0

    @Test
    fun historyShowsRatingsAndCommentsDeletesAnEntryAndOpensThePlate() {
        val user = newUser()
        // Ratings 1, 0 and -1 map to the positive, neutral and negative icons asserted below; ids
        // keeps the returned plate ids in the same order, so ids[0] is HA.
        val ids = listOf("HA$n" to 1, "HB$n" to 0, "HC$n" to -1).map { (plate, rating) -> rate(user, plate, rating) }
        comment(user, ids[0])
        val list = openHistory(user, 4)
        // Newest first: the comment, then the negative, neutral and positive ratings.
        assertEquals(listOf("HA$n" to 0, "HC$n" to R.drawable.ratednegativeicon, "HB$n" to R.drawable.ratedneutralicon,
            "HA$n" to R.drawable.ratedpositiveicon), (0..3).map { row(list, 4, it) }.map { it.plateNumber.text.toString() to icon(it) })

        // Deleting row 1 (the HC rating) inside behindGateway must end in the generic error dialog
        // and keep all four rows, which is why the next line still asks for 4.
        behindGateway {
            row(list, 4, 1).delete.performClick()
            assertEquals(list.context.getString(R.string.error_mes), dialogAfter { clickDialogButton(DialogInterface.BUTTON_POSITIVE) })
        }
        assertEquals(list.context.getString(R.string.delete_history_mes), dialogAfter { row(list, 4, 1).delete.performClick() })
        assertEquals("The entry has been removed from your history.", dialogAfter { clickDialogButton(DialogInterface.BUTTON_POSITIVE) })
        // With the HC rating gone, the comment on HA stays first, followed by the HB and HA
        // ratings.
        assertEquals(listOf("HA$n", "HB$n", "HA$n"), (0..2).map { row(list, 3, it).plateNumber.text.toString() })
        assertEquals(3, api("GET", "history", token = user.token)["data"].asJsonArray.size())

        // Row 1 is now the HB neutral rating, so the details screen it opens should settle with a
        // neutral count of 1.
        row(list, 3, 1).swipeCard.performClick()
        val details = current(list.context as MainActivity)!! as NewMyPlateDetails
        idleUntil("the plate's counts") { details.view<TextView>(R.id.neutral_tv).text.toString() == "1" }
        assertEquals("HB$n", details.view<TextView>(R.id.plate_number_tv).text.toString())

        // Fetched against an error page, the plate's details show the generic error.
        val main = list.context as MainActivity
        main.onBackPressed()
        val again = row(current(main)!!.view(R.id.history_recycler_view), 3, 1)
        behindGateway { assertEquals(main.getString(R.string.error_mes), dialogAfter { again.swipeCard.performClick() }) }
    }

    @Test
    fun commentRowsShowNoRatingIconWhenRatingRowsAreReusedForThem() {
        val user = newUser()
        val plateId = api("POST", "my-plates", mapOf("plate_number" to "HK$n", "plate_type" to 0), user.token)["data"].asJsonObject["plate_number_id"].asInt
        // The eight comments on HK are made before the eight ratings of HL, so the ratings are
        // newest and fill the top of the 16-row list.
        repeat(8) { comment(user, plateId) }
        repeat(8) { rate(user, "HL$n", 1) }
        val list = openHistory(user, 16)
        // One hundred steps of 30 px scroll 3000 px in all; the test expects this to leave only
        // the older comment rows attached, bound to holders that earlier showed rating rows.
        repeat(100) { list.scrollBy(0, 30) }
        // distinct() collapses the visible rows to a single pair; any row still showing a rating
        // icon or another plate would add a second entry.
        assertEquals(listOf("HK$n" to 0), rows(list).map { it.plateNumber.text.toString() to icon(it) }.distinct())
    }
}
