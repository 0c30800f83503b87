// Stand-in for the app's web API server: what each endpoint does, on the data kept in memory.
// Reply shapes follow the app's model classes (keys as their @SerializedName say).
package stubapi

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom

internal class Api(private val sendMail: (to: String, subject: String, code: String) -> Unit) {

    /** "http://host:port" of the current request, for the attachment URLs. */
    var baseUrl = "http://localhost:8000"

    private val users = Table<User>()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, Code>()
    private val plates = Table<Plate>()
    private val ratings = Table<RatingRec>()
    private val comments = Table<CommentRec>()
    private val attachments = Table<Attachment>()
    private val reports = Table<Report>()
    private val entries = Table<Entry>()
    private val alerts = Table<AlertRec>()
    private val history = Table<HistoryRec>()
    private val random = SecureRandom()

    fun authenticate(header: String?): User {
        val token = header?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val session = token?.let { sessions[it] }
        if (session == null || session.expiresAt < now()) refuse(401, "Unauthenticated.")
        return users[session.userId] ?: refuse(401, "Unauthenticated.")
    }

    /* ========== Accounts ========== */

    fun register(c: Call): Reply {
        val v = Validator(c.json)
        val fields = accountFields(v, null)
        val password = v.required("password", "password", trim = false)
        if (password != null && password.length < 6) v.fail("password", "The password must be at least 6 characters.")
        v.check()
        val user = users.add { User(it, hash(password!!), now()) }
        fields(user)
        sendMail(user.email, "Verify your account", newCode(user.id, VERIFY))
        return ok(obj("message" to "Your account has been created. We have sent a verification code to ${user.email}."))
    }

    fun verify(c: Call): Reply {
        val v = Validator(c.json)
        val code = v.required("verification_code", "verification code")
        v.check()
        val user = codes[code]?.takeIf { it.kind == VERIFY }?.let { users[it.userId] }
            ?: refuse(400, "The verification code is invalid or has expired.")
        codes.remove(code)
        user.verifiedAt = now()
        return ok(obj("message" to "Your account has been verified. You can now sign in."))
    }

    fun login(c: Call): Reply {
        val v = Validator(c.json)
        val login = v.required("email", "email or nickname")
        val password = v.required("password", "password", trim = false)
        v.check()
        val user = findUser(login!!)
        if (user == null || user.passwordHash != hash(password!!)) refuse(401, "These credentials do not match our records.")
        if (user.verifiedAt == null) refuse(403, "This account is not verified yet. Enter the code we sent to your e-mail.")
        val token = randomHex(40)
        sessions[token] = Session(user.id, now() + TOKEN_LIFE, c.json.str("log"))
        return ok(obj("access_token" to token, "token_type" to "Bearer", "expires_in" to TOKEN_LIFE, "id" to user.id))
    }

    fun resetPassword(c: Call): Reply {
        val v = Validator(c.json)
        val email = v.required("email", "email")
        v.check()
        val user = findUser(email!!) ?: refuse(404, "We can't find a user with that e-mail address.")
        codes.values.removeAll { it.userId == user.id && it.kind == RESET }
        sendMail(user.email, "Reset your password", newCode(user.id, RESET))
        return ok(obj("message" to "We have sent a password reset code to ${user.email}.", "email" to user.email))
    }

    fun updatePassword(c: Call): Reply {
        val v = Validator(c.json)
        val code = v.required("verification_code", "verification code")
        val password = v.required("password", "password", trim = false)
        if (password != null && password.length < 6) v.fail("password", "The password must be at least 6 characters.")
        v.check()
        val user = codes[code]?.takeIf { it.kind == RESET }?.let { users[it.userId] }
            ?: refuse(400, "The verification code is invalid or has expired.")
        codes.remove(code)
        user.passwordHash = hash(password!!)
        // The code reached the account's mailbox, which also proves the address.
        if (user.verifiedAt == null) user.verifiedAt = now()
        user.updatedAt = now()
        return ok(obj("message" to "Your password has been updated. You can now sign in with it."))
    }

    fun profile(c: Call): Reply = ok(profileJson(c.me))

    fun updateProfile(c: Call): Reply {
        val v = Validator(c.json)
        val fields = accountFields(v, c.me)
        v.check()
        fields(c.me)
        c.me.updatedAt = now()
        return ok(profileJson(c.me).apply { addProperty("message", "Your profile has been updated.") })
    }

    /** Checks the profile fields of register and update-profile; the result copies them into a user. */
    private fun accountFields(v: Validator, self: User?): (User) -> Unit {
        val firstName = v.required("first_name", "first name")
        val lastName = v.required("last_name", "last name")
        val nickname = v.required("nickname", "nickname")
        val age = v.int("age", "date of birth")
        val city = v.required("city", "city")
        val gender = v.required("gender", "gender")
        val email = v.required("email", "email")
        if (email != null && !EMAIL.matches(email)) v.fail("email", "The email must be a valid email address.")
        else if (email != null && users.all.any { it !== self && it.email.equals(email, ignoreCase = true) })
            v.fail("email", "The email has already been taken.")
        if (nickname != null && users.all.any { it !== self && it.nickname.equals(nickname, ignoreCase = true) })
            v.fail("nickname", "The nickname has already been taken.")
        if (gender != null && gender !in GENDERS) v.fail("gender", "The selected gender is invalid.")
        if (age != null && age > now()) v.fail("age", "The date of birth must be a date before today.")
        return { user ->
            user.firstName = firstName!!
            user.lastName = lastName!!
            user.nickname = nickname!!
            user.age = age!!
            user.city = city!!
            user.gender = gender!!
            user.email = email!!
        }
    }

    private fun findUser(login: String): User? = users.all.firstOrNull {
        it.email.equals(login.trim(), ignoreCase = true) || it.nickname.equals(login.trim(), ignoreCase = true)
    }

    /** Six random digits, unique among the live codes. */
    private fun newCode(userId: Int, kind: String): String {
        var code: String
        do {
            code = String.format("%06d", random.nextInt(1000000))
        } while (code in codes)
        codes[code] = Code(userId, kind)
        return code
    }

    /* ========== Ratings and plates ========== */

    fun rate(c: Call): Reply {
        val body = c.json
        val v = Validator(body)
        val number = v.required("plate_number", "plate number")
        val rating = v.int("rating", "rating")
        if (rating != null && rating !in -1..1) v.fail("rating", "The selected rating is invalid.")
        val timing = v.long("timing", "timing", required = false)
        val addToMyPlates = body.int("add_to_my_plates") == 1
        val plateType = body.int("plate_type") ?: 0
        if (addToMyPlates && plateType !in 0..1) v.fail("plate_type", "The selected plate type is invalid.")
        v.check()
        val me = c.me
        val plate = plateFor(number!!)
        val now = now()
        val record = ratings.add {
            RatingRec(it, plate.id, me.id, rating!!, body.str("category"), body.str("location"), timing ?: now, body.str("comment"), now)
        }
        history.add { HistoryRec(it, me.id, plate.id, record.id, null, record.rating, now) }
        alertWatchers(plate, me, 1, "${me.nickname} rated ${plate.number}")
        if (addToMyPlates && entries.all.none { it.userId == me.id && it.plateId == plate.id }) {
            entries.add { Entry(it, me.id, plate.id, body.str("name")?.trim() ?: "", plateType, now) }
        }
        return ok(obj("success" to "Thank you for rating this plate.", "data" to ratingJson(record)))
    }

    fun deleteRating(c: Call): Reply {
        val record = ratings[c.id()] ?: refuse(404, "Rating not found.")
        if (record.userId != c.me.id) refuse(403, "You can only delete your own ratings.")
        ratings.remove(record.id)
        history.removeWhere { it.ratingId == record.id }
        return ok(obj("message" to "Your rating has been deleted."))
    }

    fun searchPlates(c: Call): Reply {
        val wanted = c.query["filters[plate_number]"]?.let { normalise(it) }
        val loads = c.loads()
        val found = plates.all.filter { wanted == null || it.number == wanted }
        return ok(obj("data" to found.map { plateJson(it, loads, c.me) }))
    }

    private fun normalise(number: String) = number.trim().uppercase()

    /** The plate with this number, created on first use. */
    private fun plateFor(number: String): Plate {
        val normal = normalise(number)
        return plates.all.firstOrNull { it.number == normal } ?: plates.add { Plate(it, normal) }
    }

    /** Every other user with the plate in My Plates gets an unread alert. */
    private fun alertWatchers(plate: Plate, actor: User, type: Int, message: String) {
        val owners = entries.all.filter { it.plateId == plate.id && it.userId != actor.id }.map { it.userId }.distinct()
        owners.forEach { owner -> alerts.add { AlertRec(it, owner, plate.id, type, message, now()) } }
    }

    /* ========== My Plates and alerts ========== */

    fun myPlates(c: Call): Reply {
        val filter = c.query["filters[ratings]"]?.let { text ->
            text.trim().toIntOrNull()?.takeIf { it in -1..1 } ?: throw ApiError(422, obj(
                "message" to "The given data was invalid.",
                "errors" to mapOf("filters.ratings" to listOf("The selected filter is invalid."))))
        }
        val loads = c.loads("plate_number.")
        val mine = entries.all.filter { it.userId == c.me.id }.filter { entry ->
            when (filter) {
                null -> true
                0 -> comments.all.any { it.plateId == entry.plateId }
                else -> ratings.all.any { it.plateId == entry.plateId && it.rating == filter }
            }
        }.sortedByDescending { it.id }
        return ok(obj(
            "close_one" to mine.filter { it.plateType == 1 }.map { entryJson(it, loads, c.me) },
            "others" to mine.filter { it.plateType != 1 }.map { entryJson(it, loads, c.me) }))
    }

    fun addMyPlate(c: Call): Reply {
        val v = Validator(c.json)
        val number = v.required("plate_number", "plate number")
        val type = v.int("plate_type", "plate type")
        if (type != null && type !in 0..1) v.fail("plate_type", "The selected plate type is invalid.")
        v.check()
        val plate = plateFor(number!!)
        if (entries.all.any { it.userId == c.me.id && it.plateId == plate.id })
            refuse(409, "${plate.number} is already in your My Plates.")
        val entry = entries.add { Entry(it, c.me.id, plate.id, c.json.str("name")?.trim() ?: "", type!!, now()) }
        return ok(obj("success" to "${plate.number} has been added to your My Plates.", "data" to entryData(entry)))
    }

    fun editMyPlate(c: Call): Reply {
        val entry = ownEntry(c)
        val v = Validator(c.json)
        val type = v.int("plate_type", "plate type", required = false)
        if (type != null && type !in 0..1) v.fail("plate_type", "The selected plate type is invalid.")
        v.check()
        c.json.str("name")?.let { entry.name = it.trim() }
        if (type != null) entry.plateType = type
        entry.updatedAt = now()
        return ok(obj("success" to "The plate has been updated.", "data" to entryData(entry)))
    }

    fun deleteMyPlate(c: Call): Reply {
        val entry = ownEntry(c)
        entries.remove(entry.id)
        alerts.removeWhere { it.ownerId == c.me.id && it.plateId == entry.plateId }
        return ok(obj("message" to "${plates[entry.plateId]!!.number} has been removed from your My Plates."))
    }

    private fun ownEntry(c: Call): Entry {
        val entry = entries[c.id()] ?: refuse(404, "This plate is not in My Plates.")
        if (entry.userId != c.me.id) refuse(403, "This plate is not in your My Plates.")
        return entry
    }

    /**
     * Body {id}: the id of one of the user's My Plates entries (what PlateDetailsFragment sends) marks
     * all alerts of that plate read; otherwise the id of one of the user's alerts marks read that
     * plate's alerts up to it. Replies with the newest alert marked.
     */
    fun markAlertsRead(c: Call): Reply {
        val v = Validator(c.json)
        val id = v.int("id", "id")
        v.check()
        val me = c.me
        val entry = entries[id!!]?.takeIf { it.userId == me.id }
        val upTo = if (entry == null) alerts[id]?.takeIf { it.ownerId == me.id } else null
        val plateId = entry?.plateId ?: upTo?.plateId ?: refuse(404, "Notification not found.")
        val marked = alerts.all.filter { it.ownerId == me.id && it.plateId == plateId && (upTo == null || it.id <= upTo.id) }
        marked.filter { it.read == 0 }.forEach { it.read = 1; it.updatedAt = now() }
        val last = marked.lastOrNull()
            ?: return ok(obj("id" to null, "owner_id" to me.id, "plate_number_id" to plateId, "read" to 1,
                "message" to "There are no notifications for this plate."))
        return ok(alertJson(last))
    }

    /* ========== Comments, reports, attachments ========== */

    fun comment(c: Call): Reply {
        val v = Validator(c.json)
        val plateId = v.int("plate_number_id", "plate number id")
        val text = v.required("comment", "comment")
        v.check()
        val me = c.me
        val plate = plates[plateId!!] ?: refuse(404, "Plate number not found.")
        val now = now()
        val record = comments.add { CommentRec(it, plate.id, me.id, text!!, now) }
        history.add { HistoryRec(it, me.id, plate.id, null, record.id, null, now) }
        alertWatchers(plate, me, 2, "${me.nickname} commented on ${plate.number}")
        return ok(obj("message" to "Your comment has been posted.", "data" to commentJson(record, Loads.ALL)))
    }

    fun deleteComment(c: Call): Reply {
        val record = comments[c.id()] ?: refuse(404, "Comment not found.")
        if (record.userId != c.me.id) refuse(403, "You can only delete your own comments.")
        comments.remove(record.id)
        attachments.removeWhere { it.commentId == record.id }
        reports.removeWhere { it.commentId == record.id }
        history.removeWhere { it.commentId == record.id }
        return ok(obj("message" to "Your comment has been deleted."))
    }

    fun moderateComment(c: Call): Reply {
        val v = Validator(c.json)
        val commentId = v.int("comment_id", "comment id")
        v.check()
        val record = comments[commentId!!] ?: refuse(404, "Comment not found.")
        if (record.userId == c.me.id) refuse(403, "You cannot report your own comment.")
        if (reports.all.any { it.commentId == record.id && it.userId == c.me.id }) refuse(409, "You have already reported this comment.")
        val report = reports.add { Report(it, record.id, c.me.id, c.json.str("reason"), now()) }
        return ok(obj("message" to "The comment has been reported and is under consideration.", "data" to reportJson(report)))
    }

    fun uploadAttachment(c: Call): Reply {
        val record = comments[c.id()] ?: refuse(404, "Comment not found.")
        if (record.userId != c.me.id) refuse(403, "You can only add images to your own comments.")
        if (c.body.isEmpty()) throw ApiError(422, obj("message" to "The given data was invalid.",
            "errors" to mapOf("image" to listOf("The image field is required."))))
        val type = c.contentType?.substringBefore(';')?.trim()?.takeIf { it.startsWith("image/") && it != "image/jpg" } ?: "image/jpeg"
        val attachment = attachments.add { Attachment(it, record.id, c.body, type, now()) }
        return ok(attachmentJson(attachment))
    }

    fun image(c: Call): Reply {
        val attachment = attachments[c.id()] ?: refuse(404, "Image not found.")
        return Reply(200, attachment.bytes, attachment.type)
    }

    /* ========== History ========== */

    fun history(c: Call): Reply {
        val loads = c.loads("plate_number.")
        val mine = history.all.filter { it.userId == c.me.id }.sortedByDescending { it.id }
        return ok(obj("data" to mine.map { historyJson(it, loads, c.me) }))
    }

    fun deleteHistory(c: Call): Reply {
        val record = history[c.id()] ?: refuse(404, "History entry not found.")
        if (record.userId != c.me.id) refuse(403, "You can only delete your own history.")
        history.remove(record.id)
        return ok(obj("message" to "The entry has been removed from your history."))
    }

    /* ========== Reply shapes ========== */

    private fun profileJson(u: User) = obj(
        "id" to u.id, "email" to u.email, "nickname" to u.nickname, "first_name" to u.firstName,
        "last_name" to u.lastName, "gender" to u.gender, "age" to u.age, "city" to u.city, "active" to 1,
        "email_verified_at" to u.verifiedAt?.let { stamp(it) }, "created_at" to stamp(u.createdAt),
        "updated_at" to stamp(u.updatedAt), "created_year" to year(u.createdAt))

    /** Comment.User */
    private fun userJson(u: User) = obj(
        "id" to u.id, "nickname" to u.nickname, "name" to "${u.firstName} ${u.lastName}", "email" to u.email,
        "city" to u.city, "gender" to u.gender, "age" to u.age, "active" to 1,
        "email_verified_at" to u.verifiedAt?.let { stamp(it) }, "created_at" to stamp(u.createdAt),
        "updated_at" to stamp(u.updatedAt))

    /** Fits PlateNumber.Rating, model.Rating and Rating.Data (epoch-second numbers). */
    private fun ratingJson(r: RatingRec) = obj(
        "id" to r.id, "plate_number_id" to r.plateId, "user_id" to r.userId, "rating" to r.rating,
        "category" to r.category, "location" to r.location, "timing" to r.timing, "comment" to r.comment,
        "created_at" to r.createdAt, "updated_at" to r.createdAt, "username" to users[r.userId]?.nickname)

    private fun commentJson(cm: CommentRec, loads: Loads) = obj(
        "id" to cm.id, "plate_number_id" to cm.plateId, "user_id" to cm.userId, "comment" to cm.text,
        "created_date" to displayDate(cm.createdAt), "created_at" to dateObject(cm.createdAt),
        "updated_at" to dateObject(cm.createdAt),
        "comment_attachments" to attachments.all.filter { it.commentId == cm.id }.map { attachmentJson(it) }
    ).apply {
        if (loads.commentUser) add("user", toJson(users[cm.userId]?.let { userJson(it) }))
        if (loads.moderation) add("moderate_comment", toJson(reports.all.firstOrNull { it.commentId == cm.id }?.let { reportJson(it) }))
    }

    private fun attachmentJson(a: Attachment) = obj(
        "id" to a.id, "comment_id" to a.commentId, "image" to "$baseUrl/storage/attachments/${a.id}.jpg",
        "thumbnail" to "$baseUrl/storage/attachments/${a.id}-thumb.jpg", "name" to "attachment-${a.id}.jpg",
        "created_at" to dateObject(a.createdAt), "updated_at" to dateObject(a.createdAt))

    private fun reportJson(r: Report) = obj(
        "id" to r.id, "comment_id" to r.commentId, "user_id" to r.userId, "reason" to r.reason, "moderated" to r.moderated,
        "created_at" to dateObject(r.createdAt), "updated_at" to dateObject(r.createdAt))

    private fun alertJson(a: AlertRec) = obj(
        "id" to a.id, "alert_type_id" to a.typeId, "owner_id" to a.ownerId, "plate_number_id" to a.plateId,
        "message" to a.message, "read" to a.read, "created_at" to stamp(a.createdAt), "updated_at" to stamp(a.updatedAt))

    /**
     * PlateNumber.Datum. Ratings: the viewer's first, then the newest first; comments oldest first
     * (the app reverses them); alerts: the viewer's on this plate.
     */
    private fun plateJson(p: Plate, loads: Loads, viewer: User): JsonObject = obj("id" to p.id, "plate_number" to p.number).apply {
        if (loads.ratings) add("ratings", toJson(ratings.all.filter { it.plateId == p.id }
            .sortedWith(compareBy<RatingRec> { if (it.userId == viewer.id) 0 else 1 }.thenByDescending { it.id })
            .map { ratingJson(it) }))
        if (loads.comments) add("comments", toJson(comments.all.filter { it.plateId == p.id }.map { commentJson(it, loads) }))
        if (loads.alerts) add("alerts", toJson(alerts.all.filter { it.plateId == p.id && it.ownerId == viewer.id }.map { alertJson(it) }))
    }

    /** Rating.Data of a My Plates entry. */
    private fun entryData(e: Entry) = obj(
        "id" to e.id, "user_id" to e.userId, "plate_number_id" to e.plateId, "name" to e.name,
        "plate_type" to e.plateType, "created_at" to e.createdAt, "updated_at" to e.updatedAt)

    /** MyPlate.Other: the entry, its unread alerts and its plate. */
    private fun entryJson(e: Entry, loads: Loads, viewer: User) = entryData(e).apply {
        add("my_alerts", toJson(alerts.all.filter { it.ownerId == e.userId && it.plateId == e.plateId && it.read == 0 }.map { alertJson(it) }))
        add("plate_number", plateJson(plates[e.plateId]!!, loads, viewer))
    }

    private fun historyJson(h: HistoryRec, loads: Loads, viewer: User) = obj(
        "id" to h.id, "user_id" to h.userId, "plate_number_id" to h.plateId, "rating_id" to h.ratingId,
        "rating_value" to h.ratingValue, "comment_id" to h.commentId, "created_at" to dateObject(h.createdAt),
        "updated_at" to dateObject(h.createdAt), "plate_number" to plateJson(plates[h.plateId]!!, loads, viewer))

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun randomHex(length: Int): String {
        val bytes = ByteArray(length / 2).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val VERIFY = "verify"
        const val RESET = "reset"
        const val TOKEN_LIFE = 365L * 24 * 3600
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val GENDERS = setOf("Male", "Female", "Other")
    }
}
