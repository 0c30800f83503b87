// Stand-in for the app's web API server: the records it keeps in memory and the time formats of
// its replies.
package stubapi

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class User(val id: Int, var passwordHash: String, val createdAt: Long) {
    var firstName = ""
    var lastName = ""
    var nickname = ""
    var age = 0
    var city = ""
    var gender = ""
    var email = ""
    var verifiedAt: Long? = null
    var updatedAt = createdAt
}

internal class Session(val userId: Int, val expiresAt: Long, val device: String?)

/** A live e-mailed code: kind is VERIFY (new account) or RESET (new password). */
internal class Code(val userId: Int, val kind: String)

internal class Plate(val id: Int, val number: String)

internal class RatingRec(
    val id: Int, val plateId: Int, val userId: Int, val rating: Int, val category: String?,
    val location: String?, val timing: Long, val comment: String?, val createdAt: Long
)

internal class CommentRec(val id: Int, val plateId: Int, val userId: Int, val text: String, val createdAt: Long)

internal class Attachment(val id: Int, val commentId: Int, val bytes: ByteArray, val type: String, val createdAt: Long)

/** A report on a comment; moderated stays 0 while it waits for a moderator. */
internal class Report(val id: Int, val commentId: Int, val userId: Int, val reason: String?, val createdAt: Long) {
    var moderated = 0
}

/** One row of a user's My Plates; plateType 1 = family (close_one), 0 = others. */
internal class Entry(val id: Int, val userId: Int, val plateId: Int, var name: String, var plateType: Int, val createdAt: Long) {
    var updatedAt = createdAt
}

/** Told to ownerId when another user rates (type 1) or comments on (type 2) a plate in their My Plates. */
internal class AlertRec(val id: Int, val ownerId: Int, val plateId: Int, val typeId: Int, val message: String, val createdAt: Long) {
    var read = 0
    var updatedAt = createdAt
}

/** One of the user's ratings (ratingId) or comments (commentId). */
internal class HistoryRec(
    val id: Int, val userId: Int, val plateId: Int, val ratingId: Int?, val commentId: Int?,
    val ratingValue: Int?, val createdAt: Long
)

/** Rows by id, ids counting up from 1. */
internal class Table<T> {
    private val rows = LinkedHashMap<Int, T>()
    private var next = 1

    val all: Collection<T> get() = rows.values

    fun add(make: (Int) -> T): T = make(next).also { rows[next++] = it }

    operator fun get(id: Int): T? = rows[id]

    fun remove(id: Int) {
        rows.remove(id)
    }

    fun removeWhere(predicate: (T) -> Boolean) {
        rows.values.removeAll(predicate)
    }
}

internal fun now(): Long = System.currentTimeMillis() / 1000

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
private val DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneOffset.UTC)

/** "yyyy-MM-dd HH:mm:ss" in UTC. */
internal fun stamp(seconds: Long): String = STAMP.format(Instant.ofEpochSecond(seconds))

/** The timestamp object of comments, attachments, reports and history: {"date", "timezone"}. */
internal fun dateObject(seconds: Long) = obj("date" to stamp(seconds), "timezone" to "UTC")

/** A comment's created_date: "dd/MM/yyyy HH:mm" in UTC. */
internal fun displayDate(seconds: Long): String = DISPLAY.format(Instant.ofEpochSecond(seconds))

internal fun year(seconds: Long): String = Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC).year.toString()
