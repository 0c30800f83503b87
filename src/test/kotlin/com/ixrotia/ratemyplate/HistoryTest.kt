package com.ixrotia.ratemyplate

import android.content.DialogInterface
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixrotia.ratemyplate.fragment.NewMyPlateDetails
import com.ixrotia.ratemyplate.viewholder.HistoryViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HistoryTest : AppTest() {

    @Test
    fun historyShowsRatingsAndCommentsDeletesAnEntryAndOpensThePlate() {
        val user = newUser()
        val n = System.nanoTime() % 100000
        val plates = listOf("HA$n", "HB$n", "HC$n")
        val ids = plates.zip(listOf(1, 0, -1)).map { (plate, rating) ->
            api("POST", "ratings", mapOf("plate_number" to plate, "rating" to rating), user.token)["data"].asJsonObject["plate_number_id"].asInt
        }
        api("POST", "comment", mapOf("plate_number_id" to ids[0], "comment" to "Seen twice"), user.token)
        val main = startMain(user)
        main.view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        val list = current(main)!!.view<RecyclerView>(R.id.history_recycler_view)

        fun rows(count: Int): List<HistoryViewHolder> {
            idleUntil("$count history rows") { list.adapter?.itemCount == count }
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            return (0 until count).map { list.findViewHolderForAdapterPosition(it) as HistoryViewHolder }
        }
        // Newest first: the comment, then the negative, neutral and positive ratings.
        assertEquals(listOf("HA$n" to 0, "HC$n" to R.drawable.ratednegativeicon, "HB$n" to R.drawable.ratedneutralicon,
            "HA$n" to R.drawable.ratedpositiveicon),
            rows(4).map { it.plateNumber.text.toString() to (it.actionImg.drawable?.let { d -> shadowOf(d).createdFromResId } ?: 0) })

        assertEquals(main.getString(R.string.delete_history_mes), dialogAfter { rows(4)[1].delete.performClick() })
        assertEquals("The entry has been removed from your history.", dialogAfter { clickDialogButton(DialogInterface.BUTTON_POSITIVE) })
        assertEquals(listOf("HA$n", "HB$n", "HA$n"), rows(3).map { it.plateNumber.text.toString() })
        assertEquals(3, api("GET", "history", token = user.token)["data"].asJsonArray.size())

        rows(3)[1].swipeCard.performClick()
        val details = current(main) as NewMyPlateDetails
        idleUntil("the plate's counts") { details.view<TextView>(R.id.neutral_tv).text.toString() == "1" }
        assertEquals("HB$n", details.view<TextView>(R.id.plate_number_tv).text.toString())
    }
}
