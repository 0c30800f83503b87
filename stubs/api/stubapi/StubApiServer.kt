// Stand-in for the app's web API server, which cannot be had: a small HTTP server on this machine
// that answers the endpoints of network/APIInterface.kt from data it keeps in memory.
package stubapi

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The server. Every request runs under one lock, so the in-memory data needs no other care.
 * Mail it would send (verification and reset codes) is printed and kept in [sentMail].
 */
class StubApiServer(val port: Int = 8000) {

    /** Each mail as printed: "To: …\nSubject: …\nCode: 123456". */
    val sentMail: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Prints one line per request when true (main() turns it on). */
    var logRequests = false

    private val api = Api { to, subject, code -> mail(to, subject, code) }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    private val routes = listOf(
        Route("POST", "api/register", false, api::register),
        Route("POST", "api/verify", false, api::verify),
        Route("POST", "api/login", false, api::login),
        Route("POST", "api/reset-password", false, api::resetPassword),
        Route("POST", "api/update-password", false, api::updatePassword),
        Route("POST", "api/profile", true, api::profile),
        Route("POST", "api/update-profile", true, api::updateProfile),
        Route("POST", "api/ratings", true, api::rate),
        Route("DELETE", "api/ratings/{id}", true, api::deleteRating),
        Route("GET", "api/my-plates", true, api::myPlates),
        Route("POST", "api/my-plates", true, api::addMyPlate),
        Route("PATCH", "api/my-plates/{id}", true, api::editMyPlate),
        Route("DELETE", "api/my-plates/{id}", true, api::deleteMyPlate),
        Route("POST", "api/last-viewed-notification", true, api::markAlertsRead),
        Route("GET", "api/plate-numbers", true, api::searchPlates),
        Route("POST", "api/comment", true, api::comment),
        Route("DELETE", "api/comment/{id}", true, api::deleteComment),
        Route("POST", "api/moderate-comment", true, api::moderateComment),
        Route("POST", "api/attachments/{id}", true, api::uploadAttachment),
        Route("GET", "api/history", true, api::history),
        Route("DELETE", "api/history/{id}", true, api::deleteHistory),
        // Attachment images are fetched by the image loader, which sends no token.
        Route("GET", "storage/attachments/{id}.jpg", false, api::image),
        Route("GET", "storage/attachments/{id}-thumb.jpg", false, api::image)
    )

    fun start(): StubApiServer {
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-api").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.executor = executor
        http.start()
        server = http
        pool = executor
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun mail(to: String, subject: String, code: String) {
        val text = "To: $to\nSubject: $subject\nCode: $code"
        sentMail.add(text)
        println("----- mail -----\n$text\n----------------")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/')
        val reply = try {
            val matching = routes.mapNotNull { route -> route.regex.matchEntire(path)?.let { route to it } }
            if (matching.isEmpty()) refuse(404, "Not found.")
            val (route, match) = matching.firstOrNull { it.first.method == exchange.requestMethod }
                ?: refuse(405, "Method not allowed.")
            val call = Call(
                match.groupValues.drop(1),
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestBody.readBytes(),
                exchange.requestHeaders.getFirst("Content-Type")
            )
            synchronized(api) {
                api.baseUrl = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "localhost:$port")
                if (route.auth) call.user = api.authenticate(exchange.requestHeaders.getFirst("Authorization"))
                route.handle(call)
            }
        } catch (e: ApiError) {
            // The app reads a refused plate search from the body of a 200 reply.
            Reply.json(if (e.status == 401 && path == "api/plate-numbers") 200 else e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.json(500, obj("message" to "Server error."))
        }
        if (logRequests) println("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private class Route(val method: String, pattern: String, val auth: Boolean, val handle: (Call) -> Reply) {
        val regex = Regex(pattern.split("{id}").joinToString("(\\d+)") { Regex.escape(it) })
    }
}

fun main() {
    val server = StubApiServer(8000)
    server.logRequests = true
    server.start()
    println("Stub API server listening on http://localhost:${server.port}/api/")
}

/** One request: path parameters, query, raw body, and the signed-in user once authenticated. */
internal class Call(
    private val params: List<String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val contentType: String?
) {
    var user: User? = null
    val me: User get() = user!!

    /** The JSON body; an empty body reads as {}. */
    val json: JsonObject by lazy {
        val text = String(body, Charsets.UTF_8).trim()
        if (text.isEmpty()) JsonObject() else {
            val element = try { JsonParser.parseString(text) } catch (e: JsonParseException) { null }
            if (element == null || !element.isJsonObject) refuse(400, "The request body is not a JSON object.")
            element.asJsonObject
        }
    }

    fun id(): Int = params.firstOrNull()?.toIntOrNull() ?: refuse(404, "Not found.")

    /** The load[n] relations asked for, with [prefix] ("plate_number.") removed; none asked means all. */
    fun loads(prefix: String = ""): Loads {
        val names = query.filterKeys { it.startsWith("load[") }.values.map { it.removePrefix(prefix) }
        return if (names.isEmpty()) Loads.ALL else Loads(names.toSet())
    }
}

internal class Loads(private val names: Set<String>) {
    val ratings get() = "ratings" in names
    val comments get() = "comments" in names || names.any { it.startsWith("comments.") }
    val commentUser get() = "comments.user" in names
    val moderation get() = "comments.moderate_comment" in names
    val alerts get() = "alerts" in names

    companion object {
        val ALL = Loads(setOf("ratings", "comments", "comments.user", "comments.moderate_comment", "alerts"))
    }
}

internal class Reply(val status: Int, val body: ByteArray, val type: String) {
    companion object {
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        fun json(status: Int, element: JsonElement) =
            Reply(status, gson.toJson(element).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }
}

internal fun ok(element: JsonElement) = Reply.json(200, element)

/** A refusal: the status and the {"message": …} body sent back. */
internal class ApiError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

internal fun refuse(status: Int, message: String): Nothing = throw ApiError(status, obj("message" to message))

/** Builds a JSON object; values may be null, strings, numbers, booleans, JSON, lists or maps. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { add(it.first, toJson(it.second)) } }

internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), toJson(v)) } }
    is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
    else -> JsonPrimitive(value.toString())
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toIntOrNull()

/** Collects field errors and refuses with 422 {"message", "errors": {field: [texts]}} if any. */
internal class Validator(private val body: JsonObject) {
    private val errors = LinkedHashMap<String, MutableList<String>>()

    fun fail(field: String, message: String) {
        errors.getOrPut(field) { ArrayList() }.add(message)
    }

    fun required(field: String, label: String, trim: Boolean = true): String? {
        val value = body.str(field)?.let { if (trim) it.trim() else it }
        if (value.isNullOrEmpty()) fail(field, "The $label field is required.")
        return value?.takeIf { it.isNotEmpty() }
    }

    fun long(field: String, label: String, required: Boolean = true): Long? {
        val text = body.str(field)?.trim()
        if (text.isNullOrEmpty()) {
            if (required) fail(field, "The $label field is required.")
            return null
        }
        val value = text.toLongOrNull()
        if (value == null) fail(field, "The $label must be an integer.")
        return value
    }

    fun int(field: String, label: String, required: Boolean = true): Int? {
        val value = long(field, label, required) ?: return null
        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) fail(field, "The $label is out of range.")
        return value.toInt()
    }

    fun check() {
        if (errors.isNotEmpty()) throw ApiError(422, obj("message" to "The given data was invalid.", "errors" to errors))
    }
}
