/*
 * Exercises the My Plates, search, rate, watch, edit and delete screens of MainActivity against
 * the live API. Each test builds its data through api() as fresh users, starts MainActivity and
 * then drives the screen that current(main) returns. Most reads go through settle(), which waits
 * until a value matches and then asserts it. plates() and details() return null while the expected
 * fragment is not yet shown, so settle keeps waiting instead of failing. reloaded() detects a list
 * reload by RMPManager.family being replaced with a different object.
 */
package com.ixrotia.ratemyplate

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.ixrotia.ratemyplate.activity.MainActivity
import com.ixrotia.ratemyplate.data.Preference
import com.ixrotia.ratemyplate.fragment.AddPlateFragment
import com.ixrotia.ratemyplate.fragment.EditPlateFragment
import com.ixrotia.ratemyplate.fragment.MyPlateEmptyFragment
import com.ixrotia.ratemyplate.fragment.MyPlateFragment
import com.ixrotia.ratemyplate.fragment.NewMyPlateDetails
import com.ixrotia.ratemyplate.fragment.RatePlateFragment
import com.ixrotia.ratemyplate.fragment.SearchPlateFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import unnamed.RMPManager
import java.text.SimpleDateFormat
import java.util.Date

class MyPlatesTest : AppTest() {

    /**
     * Kept in the companion so the counter persists across test instances, which JUnit creates
     * anew for each test.
     */
    companion object {
        private var serial = 0
    }

    /**
     * Set by each test, usually through startMain or twoPlates, before any helper that reads the
     * screen is used.
     */
    private lateinit var main: MainActivity

    /** A plate number no test has used. */
    private fun plate() = "P${++serial}X${System.nanoTime() % 100000}"

    /**
     * timing is in seconds, as the review dates below show by multiplying it by 1000; the category
     * and location defaults show up in review rows as "Speeding Main St".
     */
    private fun rate(u: User, plate: String, rating: Int, timing: Long = 1700000000, category: String = "Speeding", location: String = "Main St") =
        api("POST", "ratings", mapOf("plate_number" to plate, "rating" to rating, "category" to category, "location" to location, "timing" to timing), u.token)

    /**
     * type 1 lists the plate under the family tab and 0 under the others tab, as the tests below
     * assert.
     */
    private fun watch(u: User, plate: String, name: String, type: Int) =
        api("POST", "my-plates", mapOf("plate_number" to plate, "name" to name, "plate_type" to type), u.token)

    private fun screen() = current(main)!!
    private fun click(id: Int) = screen().view<View>(id).performClick()
    private fun type(id: Int, text: String) = screen().view<EditText>(id).setText(text)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun string(id: Int) = main.getString(id)
    private fun tab(id: Int) { main.view<BottomNavigationView>(R.id.navigation).selectedItemId = id }

    /** Waits until the value is as expected, then asserts it (so a failure shows what was there). */
    private fun <T> settle(expected: T, actual: () -> T) {
        // The timeout from idleUntil is swallowed so that the following assertEquals reports the
        // value actually shown rather than a bare timeout.
        runCatching { idleUntil("$expected") { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** The list's rows, laid out as wide as the screen the test runs on. */
    private fun rows(id: Int): List<View> {
        val list = screen().view<RecyclerView>(id)
        val width = main.resources.displayMetrics.widthPixels
        // The exact screen width and an 8000 px height lay out every row at real size; the alert
        // counter width checked in the first test depends on this.
        list.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        list.layout(0, 0, width, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each My Plates row: plate, name, up, neutral, down and alert counts. */
    private fun plates(id: Int) = if (current(main) !is MyPlateFragment) null else rows(id).map { row ->
        listOf(R.id.plate_number, R.id.plate_name, R.id.up_vote_ctr, R.id.neutral_ctr, R.id.down_vote_ctr, R.id.alert_ctr).joinToString(" ") { text(row, it) }
    }

    /**
     * The plate number is the first space-separated field of each row string.
     */
    private fun numbers(id: Int) = plates(id)?.map { it.substringBefore(' ') }

    /** Runs the action and waits until the lists have been reloaded. */
    private fun reloaded(action: () -> Unit) {
        // Captured by reference; the wait ends only once the list object has been replaced, even
        // if the new list holds the same plates.
        val shown = RMPManager.family
        action()
        idleUntil("the lists to reload") { RMPManager.family !== shown }
    }

    private fun apply(choice: Int) {
        // Opens the filter panel, taps the option, then applies it and waits for the reload.
        main.view<View>(R.id.filter_plates).performClick()
        click(choice)
        reloaded { click(R.id.apply_filter) }
    }

    /** Waits for the rows of the family tab, then shows the others tab and waits for its rows. */
    private fun listed(family: List<String>, others: List<String>) {
        settle(family) { plates(R.id.family_recycler_view) }
        click(R.id.other_tab)
        // Switching to the others tab must hide the family list rather than stack both lists.
        assertEquals(View.GONE, screen().view<View>(R.id.family_recycler_view).visibility)
        settle(others) { plates(R.id.others_recycler_view) }
    }

    /**
     * Names the plate on the Watch or Edit screen, makes it an "other" one (tapping the option again
     * keeps it), checks that an error page's reply shows the generic error, and submits.
     */
    private fun submitAsOther(name: String): String {
        type(R.id.plate_name_et, name)
        // Tapped twice to check that a second tap leaves "other" selected instead of toggling it
        // back.
        click(R.id.other_toggle)
        click(R.id.other_toggle)
        // The first submit runs inside behindGateway and must show only the generic error, leaving
        // the form ready for the real submit on the next line.
        behindGateway { assertEquals(string(R.string.error_mes), dialogAfter { click(R.id.submit_btn) }) }
        return dialogAfter { click(R.id.submit_btn) }
    }

    /** A new user watches two family plates, the newer one rated by another; My Plates lists [newer, older]. */
    private fun twoPlates(olderName: String, newerName: String, rating: Int): List<String> {
        val rater = newUser()
        val viewer = newUser()
        val plates = List(2) { plate() }
        // The older plate is watched first, so the newest-first list order matches the plates
        // list: plates[0] is the newer, rated one.
        watch(viewer, plates[1], olderName, 1)
        watch(viewer, plates[0], newerName, 1)
        rate(rater, plates[0], rating)
        main = startMain(viewer)
        settle(plates) { numbers(R.id.family_recycler_view) }
        return plates
    }

    private fun search(plate: String) {
        type(R.id.plate_number_et, plate)
        click(R.id.search_plate_btn)
        // MyPlateEmptyFragment stays on screen until a search result replaces it, so the wait ends
        // once any other screen is shown.
        idleUntil("the search result") { current(main) !is MyPlateEmptyFragment }
    }

    /**
     * Null unless NewMyPlateDetails is showing; otherwise the like, neutral, dislike and review
     * count texts joined with spaces, e.g. "1 0 0 1 Review".
     */
    private fun details() = if (current(main) !is NewMyPlateDetails) null else
        listOf(R.id.like_tv, R.id.neutral_tv, R.id.dislike_tv, R.id.reviews_count).joinToString(" ") { text(screen().view!!, it) }

    @Test
    fun myPlatesShowTheEmptyMessageThenBothTabsWithCounts() {
        val a = newUser()
        val b = newUser()
        main = startMain(b)
        // A user watching nothing sees the empty-list message on My Plates.
        assertEquals(string(R.string.my_plate_mes_1), text(screen().view!!, R.id.search_mes_tv))

        val family = plate()
        val other = plate()
        watch(b, family, "Mum", 1)
        watch(b, other, "Bob", 0)
        // Family gets one up vote from a and one down vote from b, giving "1 0 1 1"; other gets
        // one neutral from a, giving "0 1 0 1".
        rate(a, family, 1)
        rate(b, family, -1)
        rate(a, other, 0)
        // Started again so MainActivity loads the plates watched and rated after the first start.
        main = startMain(b)
        listed(listOf("$family Mum 1 0 1 1"), listOf("$other Bob 0 1 0 1"))
        assertTrue(rows(R.id.others_recycler_view)[0].findViewById<View>(R.id.alert_ctr).width > 0)
    }

    @Test
    fun filterReloadsTheListsAndClosingWithoutApplyingKeepsTheAppliedOne() {
        val a = newUser()
        val b = newUser()
        // Watched in this order, so newest first the list reads liked, disliked, commented, plain,
        // as the settle below expects.
        val (plain, commented, disliked, liked) = List(4) { plate() }
        val ids = listOf(plain, commented, disliked, liked).map { watch(b, it, "n", 1)["data"].asJsonObject["plate_number_id"].asInt }
        api("POST", "comment", mapOf("plate_number_id" to ids[1], "comment" to "Loud music"), a.token)
        rate(a, disliked, -1)
        rate(a, liked, 1)
        main = startMain(b)
        settle(listOf(liked, disliked, commented, plain)) { numbers(R.id.family_recycler_view) }
        val filterButton = main.view<View>(R.id.filter_plates)

        apply(R.id.like_layout)
        settle(listOf(liked)) { numbers(R.id.family_recycler_view) }
        // Opening the panel, choosing dislike and closing it again with the filter button must not
        // apply the choice.
        filterButton.performClick()
        assertEquals(View.VISIBLE, screen().view<View>(R.id.filter_layout).visibility)
        click(R.id.dislike_layout)
        filterButton.performClick()
        assertEquals(View.GONE, screen().view<View>(R.id.filter_layout).visibility)
        filterButton.performClick()
        // Reopened, the panel shows like checked and dislike unchecked, because the unapplied
        // choice was dropped.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.like_cb, R.id.dislike_cb).map { screen().view<View>(it).visibility })
        reloaded { click(R.id.apply_filter) }
        settle(listOf(liked)) { numbers(R.id.family_recycler_view) }

        // An apply that ends in behindGateway's reply must keep the previously shown list,
        // asserted right after.
        behindGateway {
            filterButton.performClick()
            click(R.id.dislike_layout)
            click(R.id.apply_filter)
            awaitReply()
        }
        assertEquals(listOf(liked), numbers(R.id.family_recycler_view))
        apply(R.id.dislike_layout)
        settle(listOf(disliked)) { numbers(R.id.family_recycler_view) }
        apply(R.id.commented_on_layout)
        settle(listOf(commented)) { numbers(R.id.family_recycler_view) }
        apply(R.id.default_layout)
        settle(listOf(liked, disliked, commented, plain)) { numbers(R.id.family_recycler_view) }
    }

    @Test
    fun aFilterAppliedBeforeOpeningAPlateIsStillTheCheckedOneOnReturn() {
        val (liked, _) = twoPlates("n", "n", 1)
        apply(R.id.like_layout)
        // Opens the liked plate, whose details settle as one like and one review.
        rows(R.id.family_recycler_view)[0].findViewById<View>(R.id.plate_number_card_layout).performClick()
        settle("1 0 0 1 Review") { details() }
        reloaded { main.onBackPressed() }
        assertEquals(listOf(liked), numbers(R.id.family_recycler_view))
        main.view<View>(R.id.filter_plates).performClick()
        // Back on the list, the filter panel shows like checked and default unchecked, matching
        // the filter applied before leaving.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.default_cb, R.id.like_cb).map { screen().view<View>(it).visibility })
    }

    @Test
    fun searchRefusesAnEmptyFieldOpensARatedPlateAndOffersRateAndWatchForAnUnknownOne() {
        val a = newUser()
        val b = newUser()
        val known = plate()
        rate(a, known, 1)
        main = startMain(b)
        tab(R.id.navigation_search)
        assertEquals(string(R.string.press_search), text(screen().view!!, R.id.search_mes_tv))
        // Searching with an empty field shows a prompt dialog instead of searching.
        assertEquals(string(R.string.please_enter_plate_number), dialogAfter { click(R.id.search_plate_btn) })
        type(R.id.plate_number_et, known)
        // A failed search shows the generic error and keeps the empty screen, asserted on the next
        // line.
        behindGateway { assertEquals(string(R.string.error_mes), dialogAfter { click(R.id.search_plate_btn) }) }
        assertEquals(MyPlateEmptyFragment::class.java, screen().javaClass)

        search(known)
        settle("1 0 0 1 Review") { details() }
        main.onBackPressed()
        val unknown = plate()
        search(unknown)
        // A plate nobody has rated opens SearchPlateFragment, which offers Watch and Rate for the
        // number.
        assertEquals(SearchPlateFragment::class.java, screen().javaClass)
        assertEquals(unknown, text(screen().view!!, R.id.plate_number_tv))
        click(R.id.watch_btn)
        assertEquals(AddPlateFragment::class.java, screen().javaClass)
        assertEquals(unknown, text(screen().view!!, R.id.plate_number_tv))
        main.onBackPressed()
        click(R.id.rate_btn)
        assertEquals(RatePlateFragment::class.java, screen().javaClass)
        assertEquals(unknown, text(screen().view!!, R.id.plate_number_tv))
    }

    @Test
    fun plateDetailsCountAndListTheReviewsAndDeletingOwnReviewRefreshes() {
        val a = newUser()
        val b = newUser()
        val p = plate()
        watch(a, p, "Van", 1)
        rate(b, p, -1, 1700000000, "Tailgating", "High St")
        rate(a, p, 1, 1700003600)
        // The review a rates last is kept, because its created_at gives the review date shown on
        // every row.
        val own = rate(a, p, 0, 1700007200, "Cutting in", "Ring Rd")["data"].asJsonObject
        main = startMain(a)
        settle(listOf(p)) { numbers(R.id.family_recycler_view) }
        rows(R.id.family_recycler_view)[0].findViewById<View>(R.id.plate_number_card_layout).performClick()
        // One like, one neutral and one dislike across three reviews; the trailing space is part
        // of the displayed count text.
        settle("1 1 1 3 Reviews ") { details() }

        // Both the app and this helper format with SimpleDateFormat in the default time zone, so
        // the expected strings match the rows wherever the test runs.
        fun format(pattern: String, seconds: Long) = SimpleDateFormat(pattern).format(Date(seconds * 1000))
        val created = format("dd/MM/yyyy", own["created_at"].asLong)
        // Each review row as reviewer, review date, date, time, category and location, with "
        // delete" appended when the delete control is visible.
        fun reviews() = rows(R.id.review_recycler_view).map { row ->
            listOf(R.id.reviewer_tv, R.id.review_date_tv, R.id.date_tv, R.id.time_tv, R.id.category_tv, R.id.location_tv).joinToString(" ") { text(row, it) } +
                (if (row.findViewById<View>(R.id.delete_layout).visibility == View.VISIBLE) " delete" else "")
        }
        val yours = string(R.string.your_review)
        // b's review uses created for its date too, which holds only while all three ratings are
        // created on the same day.
        val others = "${b.nickname} $created ${format("dd/MM/yyyy HH:mm", 1700000000)} Tailgating High St"
        // Rows are ordered by timing, newest first; only a's own reviews offer delete.
        assertEquals(listOf(
            "$yours $created ${format("dd/MM/yyyy HH:mm", 1700007200)} Cutting in Ring Rd delete",
            "$yours $created ${format("dd/MM/yyyy HH:mm", 1700003600)} Speeding Main St delete",
            others), reviews())

        behindGateway {
            rows(R.id.review_recycler_view)[0].findViewById<View>(R.id.delete_layout).performClick()
            assertEquals(string(R.string.error_mes), dialogAfter { clickDialogButton(BUTTON_POSITIVE) })
        }
        // Row 0 is a's neutral review, so removing it should drop the neutral count and the review
        // total, as the settle below checks.
        rows(R.id.review_recycler_view)[0].findViewById<View>(R.id.delete_layout).performClick()
        assertEquals(string(R.string.delete_rating_mes), dialogMessage())
        assertEquals("Your rating has been deleted.", dialogAfter { clickDialogButton(BUTTON_POSITIVE) })
        settle("1 0 1 2 Reviews ") { details() }
        assertEquals(2, reviews().size)
    }

    @Test
    fun ratePlateRefusesMissingFieldsThenRatesAddsToMyPlatesAndOpensTheMyPlateTab() {
        val a = newUser()
        val b = newUser()
        val p = plate()
        // Rates a separate, fresh plate; p itself stays unrated until the form is submitted.
        rate(b, plate(), 1)
        main = startMain(a)
        tab(R.id.navigation_search)
        search(p)
        click(R.id.rate_btn)
        // Submitting the empty form shows the date-time, location and rating validation messages
        // concatenated into one dialog.
        assertEquals(string(R.string.val_date_time) + string(R.string.val_location) + string(R.string.val_rate_icon),
            dialogAfter { click(R.id.submit_btn) })

        screen().view<Spinner>(R.id.categories_spinner).setSelection(1)
        val sub = screen().view<Spinner>(R.id.sub_categories_spinner)
        // The sub-category list refills asynchronously after the category changes, so the wait
        // checks its first item before selecting index 2.
        idleUntil("the parking sub-categories") { sub.adapter?.getItem(0) == "Blocking a driveway" }
        sub.setSelection(2)
        click(R.id.date_time_tv)
        val dateTime = ShadowDialog.getLatestDialog() as AlertDialog
        dateTime.findViewById<View>(R.id.date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2024, 0, 15)
        clickDialogButton(BUTTON_POSITIVE)
        dateTime.findViewById<View>(R.id.time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(14, 30)
        clickDialogButton(BUTTON_POSITIVE)
        assertEquals(listOf("15/01/2024", "14:30"), listOf(R.id.date, R.id.time).map { text(dateTime.findViewById(android.R.id.content), it) })
        dateTime.getButton(BUTTON_POSITIVE).performClick()
        idleUntil("the dialog to close") { !dateTime.isShowing }
        assertEquals("15/01/2024 14:30", text(screen().view!!, R.id.date_time_tv))
        type(R.id.location_et, "Mall")
        click(R.id.dislike_btn)
        click(R.id.add_to_my_plates_toggle)
        type(R.id.plate_name_et, "Silver car")
        click(R.id.others_toggle)

        // First the generic error is checked, then a 401 "Unauthenticated." reply, which must
        // finish MainActivity and close the waiting dialog.
        behindGateway { assertEquals(string(R.string.error_mes), dialogAfter { click(R.id.submit_btn) }) }
        behindGateway(401, """{"message":"Unauthenticated."}""") {
            click(R.id.submit_btn)
            idleUntil("sign-in") { main.isFinishing }
        }
        assertFalse("the wait closed", ShadowDialog.getLatestDialog().isShowing)
        // Signed in again, as the sign-in screen would leave it.
        Preference.token = a.token
        Preference.userID = a.id
        assertEquals(string(R.string.thank_you_for_rating_this_plate), dialogAfter { click(R.id.submit_btn) })
        assertEquals(R.id.navigation_my_plate, main.view<BottomNavigationView>(R.id.navigation).selectedItemId)
        // The plate was added as "other", so the family list stays empty and the others list shows
        // its single dislike.
        listed(listOf(), listOf("$p Silver car 0 0 1 0"))
        val stored = api("GET", "plate-numbers?filters[plate_number]=$p", token = a.token)["data"].asJsonArray[0]
            .asJsonObject["ratings"].asJsonArray[0].asJsonObject
        // Sub-category index 2 is stored as the category name, and the timing is the picked date
        // and time parsed in the default zone, in seconds.
        assertEquals(listOf("Disabled space misuse", "Mall", SimpleDateFormat("dd/MM/yyyy HH:mm").parse("15/01/2024 14:30")!!.time / 1000),
            listOf(stored["category"].asString, stored["location"].asString, stored["timing"].asLong))
    }

    @Test
    fun watchAPlateFromItsDetailsListsItUnderTheChosenTab() {
        val a = newUser()
        val b = newUser()
        val mine = plate()
        val p = plate()
        watch(a, mine, "Mum", 1)
        rate(b, p, 1)
        main = startMain(a)
        tab(R.id.navigation_search)
        search(p)
        settle("1 0 0 1 Review") { details() }
        click(R.id.watch_btn)
        assertEquals(p, text(screen().view!!, R.id.plate_number_tv))
        assertEquals(string(R.string.thank_you_for_adding_this_plate), submitAsOther("Neighbour"))
        // The plate that was only rated is listed under others with b's one up vote; the family
        // plate is unchanged.
        listed(listOf("$mine Mum 0 0 0 0"), listOf("$p Neighbour 1 0 0 0"))
    }

    @Test
    fun editAMyPlateChangesItsNameAndType() {
        // p is the newer plate named "Old name" and rated 1; kept is the older "Dad".
        val (p, kept) = twoPlates("Dad", "Old name", 1)
        rows(R.id.family_recycler_view)[0].findViewById<View>(R.id.edit_layout).performClick()
        assertEquals(EditPlateFragment::class.java, screen().javaClass)
        assertEquals(listOf(p, "Old name"), listOf(R.id.plate_number_tv, R.id.plate_name_et).map { text(screen().view!!, it) })
        assertEquals(string(R.string.plate_number_updated), submitAsOther("New name"))
        main.onBackPressed()
        // After editing, p moves to the others tab under its new name, keeping its one up vote and
        // its alert.
        listed(listOf("$kept Dad 0 0 0 0"), listOf("$p New name 1 0 0 1"))
    }

    @Test
    fun deleteAMyPlateAfterConfirmingRemovesTheRowAndTheServerEntry() {
        // gone is the newer plate, listed first, so the delete taps on row 0 target it.
        val (gone, kept) = twoPlates("Keep", "Drop", -1)
        behindGateway {
            rows(R.id.family_recycler_view)[0].findViewById<View>(R.id.delete_layout).performClick()
            assertEquals(string(R.string.error_mes), dialogAfter { clickDialogButton(BUTTON_POSITIVE) })
        }
        rows(R.id.family_recycler_view)[0].findViewById<View>(R.id.delete_layout).performClick()
        assertEquals(string(R.string.delete_plate_number_mes), dialogMessage())
        // The success message names the removed plate number.
        assertEquals("$gone has been removed from your My Plates.", dialogAfter { clickDialogButton(BUTTON_POSITIVE) })
        settle(listOf(kept)) { numbers(R.id.family_recycler_view) }
        // The server lists family plates under "close_one"; only the kept plate may remain there.
        val listed = api("GET", "my-plates", token = Preference.token)["close_one"].asJsonArray.map { it.asJsonObject["plate_number"].asJsonObject["plate_number"].asString }
        assertEquals(listOf(kept), listed)
    }
}
