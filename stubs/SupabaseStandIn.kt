/*
 * Supabase stand-in: a small replacement of the Supabase backend for local runs and tests.
 * It is NOT the real Supabase server. It keeps everything in memory (lost when it stops) and
 * answers only the HTTP calls the app makes through supabase-kt 3.7.0:
 *   - Auth (GoTrue)     /auth/v1: signup, token?grant_type=password|refresh_token, user, logout
 *   - Tables (PostgREST) /rest/v1/<table>: select, insert, upsert, update, delete with the
 *     filters eq/neq/gt/gte/lt/lte/is, or(...)/and(...), order, limit/offset
 *   - Storage           /storage/v1/object: upload, delete, signed URLs and their download
 * Row-level security, e-mail confirmation, Realtime and everything else are not there.
 *
 * Tests:  val backend = stubs.start()   // free port; backend.url is "http://127.0.0.1:<port>"
 *         ... backend.stop()
 * Shell:  main(args) listens on args[0] (default 54321) until the process is ended.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A running stand-in. [url] is what the app takes as its Supabase URL. */
class SupabaseStandIn internal constructor(private val server: HttpServer, private val pool: ExecutorService) :
    AutoCloseable {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()
}

/** Starts a fresh, empty stand-in on 127.0.0.1:[port] (0 picks a free port). */
fun start(port: Int = 0): SupabaseStandIn {
    val backend = Backend()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "supabase-stand-in").apply { isDaemon = true } }
    server.executor = pool
    server.createContext("/") { ex -> backend.handle(ex) }
    server.start()
    return SupabaseStandIn(server, pool)
}

fun main(args: Array<String>) {
    val standIn = start(args.getOrNull(0)?.toInt() ?: 54321)
    println("Supabase stand-in (in-memory, not the real server) listening on ${standIn.url}")
}

// ---------------------------------------------------------------------------------------------

private const val ACCESS_TOKEN_SECONDS = 3600L

/** Column defaults the real tables have and the app relies on (inserts leave these out). */
private val COLUMN_DEFAULTS: Map<String, Map<String, JsonElement>> = mapOf(
    "partnerships" to mapOf("status" to JsonPrimitive("pending")),
)

private class HttpError(val status: Int, val body: JsonObject) : Exception(body.toString())

private class Request(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val segments: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { percentDecode(it, false) }
    val query: List<Pair<String, String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        if (i < 0) percentDecode(it, true) to "" else percentDecode(it.substring(0, i), true) to percentDecode(it.substring(i + 1), true)
    }
    val body: ByteArray = ex.requestBody.readBytes()

    fun param(name: String): String? = query.firstOrNull { it.first == name }?.second
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun jsonBody(): JsonElement? =
        if (body.isEmpty()) null else runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) }.getOrNull()

    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
}

private class User(
    val id: String,
    val email: String,
    val password: String,
    val metadata: JsonObject,
    val createdAt: String,
    var lastSignInAt: String,
)

private class StoredObject(val id: String, val bytes: ByteArray, val contentType: String, val createdAt: String, val updatedAt: String)

private class Backend {
    private val lock = Any()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }

    private val usersByEmail = HashMap<String, User>()
    private val usersById = HashMap<String, User>()
    private val sessions = HashMap<String, String>()          // session id -> user id
    private val refreshTokens = HashMap<String, String>()     // refresh token -> session id
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val objects = HashMap<String, StoredObject>()     // "bucket/path" -> object
    private var lastTimestamp: Instant = Instant.EPOCH

    fun handle(ex: HttpExchange) {
        try {
            val req = Request(ex)
            synchronized(lock) {
                val s = req.segments
                when {
                    s.size >= 2 && s[0] == "auth" && s[1] == "v1" -> auth(req, s.drop(2))
                    s.size >= 2 && s[0] == "rest" && s[1] == "v1" -> rest(req, s.drop(2))
                    s.size >= 3 && s[0] == "storage" && s[1] == "v1" && s[2] == "object" -> storage(req, s.drop(3))
                    else -> throw HttpError(404, buildJsonObject { put("message", "no route for ${req.method} ${ex.requestURI.rawPath}") })
                }
            }
        } catch (e: HttpError) {
            sendJson(ex, e.status, e.body)
        } catch (e: Exception) {
            sendJson(ex, 500, buildJsonObject { put("message", e.toString()) })
        } finally {
            ex.close()
        }
    }

    // ----------------------------------------------------------------------------- Auth (GoTrue)

    private fun authError(status: Int, code: String, msg: String, extra: JsonObject? = null) = HttpError(status, buildJsonObject {
        put("code", status)
        put("error_code", code)
        put("msg", msg)
        extra?.forEach { (k, v) -> put(k, v) }
    })

    private fun auth(req: Request, s: List<String>) {
        val route = s.joinToString("/")
        when {
            req.method == "GET" && route == "health" ->
                sendJson(req.ex, 200, buildJsonObject { put("name", "GoTrue"); put("description", "Supabase stand-in (in-memory)") })
            req.method == "POST" && route == "signup" -> signUp(req)
            req.method == "POST" && route == "token" -> when (req.param("grant_type")) {
                "password" -> passwordGrant(req)
                "refresh_token" -> refreshGrant(req)
                else -> throw authError(400, "validation_failed", "unsupported_grant_type")
            }
            req.method == "GET" && route == "user" -> {
                val (user, _) = authenticate(req)
                sendJson(req.ex, 200, userJson(user))
            }
            req.method == "POST" && route == "logout" -> {
                val (user, sessionId) = authenticate(req)
                val ended = when (req.param("scope") ?: "global") {
                    "local" -> setOf(sessionId)
                    "others" -> sessions.filter { it.value == user.id && it.key != sessionId }.keys.toSet()
                    else -> sessions.filter { it.value == user.id }.keys.toSet()
                }
                ended.forEach { sessions.remove(it) }
                refreshTokens.values.removeAll { it in ended }
                send(req.ex, 204, null, null)
            }
            else -> throw authError(404, "not_found", "Not Found")
        }
    }

    private fun signUp(req: Request) {
        val body = req.jsonBody() as? JsonObject ?: throw authError(400, "bad_json", "Could not parse request body as JSON")
        val email = body.string("email")?.trim()?.lowercase().orEmpty()
        val password = body.string("password").orEmpty()
        if (email.isEmpty()) throw authError(400, "validation_failed", "To signup, please provide your email")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) {
            throw authError(400, "validation_failed", "Unable to validate email address: invalid format")
        }
        if (password.length < 6) {
            throw authError(422, "weak_password", "Password should be at least 6 characters.",
                buildJsonObject { putJsonObject("weak_password") { putJsonArray("reasons") { add(JsonPrimitive("length")) } } })
        }
        if (email in usersByEmail) throw authError(422, "user_already_exists", "User already registered")
        val now = timestamp()
        val user = User(UUID.randomUUID().toString(), email, password,
            body["data"] as? JsonObject ?: JsonObject(emptyMap()), now, now)
        usersByEmail[email] = user
        usersById[user.id] = user
        sendJson(req.ex, 200, newSession(user))
    }

    private fun passwordGrant(req: Request) {
        val body = req.jsonBody() as? JsonObject ?: throw authError(400, "bad_json", "Could not parse request body as JSON")
        val user = usersByEmail[body.string("email")?.trim()?.lowercase().orEmpty()]
        val password = body.string("password").orEmpty()
        if (user == null || user.password != password) {
            throw authError(400, "invalid_credentials", "Invalid login credentials")
        }
        user.lastSignInAt = timestamp()
        sendJson(req.ex, 200, newSession(user))
    }

    private fun refreshGrant(req: Request) {
        val body = req.jsonBody() as? JsonObject ?: throw authError(400, "bad_json", "Could not parse request body as JSON")
        val token = body.string("refresh_token").orEmpty()
        val sessionId = refreshTokens.remove(token)
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        val user = sessions[sessionId]?.let { usersById[it] }
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        sendJson(req.ex, 200, sessionJson(user, sessionId))
    }

    private fun newSession(user: User): JsonObject {
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = user.id
        return sessionJson(user, sessionId)
    }

    private fun sessionJson(user: User, sessionId: String): JsonObject {
        val now = Instant.now().epochSecond
        val exp = now + ACCESS_TOKEN_SECONDS
        val accessToken = signJwt(buildJsonObject {
            put("aud", "authenticated")
            put("exp", exp)
            put("iat", now)
            put("sub", user.id)
            put("email", user.email)
            put("role", "authenticated")
            put("aal", "aal1")
            put("session_id", sessionId)
            put("user_metadata", user.metadata)
        })
        val refreshToken = randomToken()
        refreshTokens[refreshToken] = sessionId
        return buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", ACCESS_TOKEN_SECONDS)
            put("expires_at", exp)
            put("refresh_token", refreshToken)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.createdAt)
        put("phone", "")
        put("confirmed_at", user.createdAt)
        put("last_sign_in_at", user.lastSignInAt)
        putJsonObject("app_metadata") {
            put("provider", "email")
            putJsonArray("providers") { add(JsonPrimitive("email")) }
        }
        putJsonObject("user_metadata") {
            user.metadata.forEach { (k, v) -> put(k, v) }
            put("sub", user.id)
            put("email", user.email)
            put("email_verified", true)
            put("phone_verified", false)
        }
        put("created_at", user.createdAt)
        put("updated_at", user.lastSignInAt)
        put("is_anonymous", false)
    }

    /** The user and session of the request's bearer token, or the error GoTrue gives. */
    private fun authenticate(req: Request): Pair<User, String> {
        val token = req.bearer() ?: throw authError(401, "no_authorization", "This endpoint requires a valid Bearer token")
        val claims = verifyJwt(token) ?: throw authError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or invalid")
        val sessionId = claims.string("session_id").orEmpty()
        val userId = sessions[sessionId]
            ?: throw authError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
        val user = usersById[userId] ?: throw authError(403, "user_not_found", "User from sub claim in JWT does not exist")
        return user to sessionId
    }

    private fun randomToken(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    // JWTs (HS256) for access tokens and signed storage URLs.

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hmac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun signJwt(claims: JsonObject): String {
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return unsigned + "." + b64(hmac(unsigned))
    }

    /** The claims of a token this stand-in signed that has not expired, else null. */
    private fun verifyJwt(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!signature.contentEquals(hmac(parts[0] + "." + parts[1]))) return null
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)) as JsonObject
        }.getOrNull() ?: return null
        val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull ?: return null
        return if (exp > Instant.now().epochSecond) claims else null
    }

    // ------------------------------------------------------------------------- Tables (PostgREST)

    private fun pgError(status: Int, code: String, message: String, details: String? = null, hint: String? = null) =
        HttpError(status, buildJsonObject {
            put("code", code)
            put("details", details)
            put("hint", hint)
            put("message", message)
        })

    private fun rest(req: Request, s: List<String>) {
        if (s.size != 1) throw pgError(404, "PGRST125", "Invalid path specified in request URL")
        val table = s[0]
        // An unknown table name is created here, empty, on first use. PostgREST answers with an
        // error for a table that is not in its schema.
        val rows = tables.getOrPut(table) { mutableListOf() }
        val filter = parseFilters(req)
        val prefer = (req.header("Prefer") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val representation = "return=representation" in prefer
        when (req.method) {
            "GET", "HEAD" -> {
                var result = rows.filter { filter(it) }
                result = sortRows(result, req.param("order"))
                val offset = req.param("offset")?.let { it.toIntOrNull() ?: throw pgError(400, "PGRST100", "failed to parse offset") } ?: 0
                val limit = req.param("limit")?.let { it.toIntOrNull() ?: throw pgError(400, "PGRST100", "failed to parse limit") }
                result = result.drop(offset).let { if (limit != null) it.take(limit) else it }
                reply(req, 200, result, offset)
            }
            "POST" -> {
                val body = req.jsonBody()
                val objects = when (body) {
                    is JsonArray -> body.map { it as? JsonObject ?: throw pgError(400, "PGRST102", "All object keys must match") }
                    is JsonObject -> listOf(body)
                    else -> throw pgError(400, "PGRST102", "Empty or invalid json")
                }
                val columns = req.param("columns")?.split(',')?.map { it.trim().removeSurrounding("\"") }?.toSet()
                val resolution = prefer.firstOrNull { it.startsWith("resolution=") }?.substringAfter('=')
                val conflictColumns = req.param("on_conflict")?.split(',')?.map { it.trim() } ?: listOf("id")
                val working = rows.toMutableList()
                val written = mutableListOf<JsonObject>()
                for (raw in objects) {
                    val values = if (columns == null) raw else JsonObject(raw.filterKeys { it in columns })
                    // Duplicates are detected only on the on_conflict columns, or on id when none
                    // are given. A real table also enforces every other unique constraint it has.
                    val existingIndex = if (conflictColumns.all { values[it].isValue() }) {
                        working.indexOfFirst { row -> conflictColumns.all { row[it].isValue() && row[it] == values[it] } }
                    } else -1
                    if (existingIndex >= 0) {
                        when (resolution) {
                            "merge-duplicates" -> {
                                val merged = JsonObject(working[existingIndex] + values)
                                working[existingIndex] = merged
                                written += merged
                            }
                            "ignore-duplicates" -> Unit
                            else -> throw pgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
                                "Key (${conflictColumns.joinToString(", ")})=(${conflictColumns.joinToString(", ") { values[it]!!.text() }}) already exists.")
                        }
                    } else {
                        val row = LinkedHashMap<String, JsonElement>()
                        row["id"] = values["id"].takeIf { it.isValue() } ?: JsonPrimitive(UUID.randomUUID().toString())
                        COLUMN_DEFAULTS[table]?.let { row.putAll(it) }
                        // Every key is stored as a column without any check. PostgREST rejects a
                        // column that the table does not have.
                        values.forEach { (k, v) -> if (k != "id") row[k] = v }
                        if ("created_at" !in values) row["created_at"] = JsonPrimitive(timestamp())
                        val newRow = JsonObject(row)
                        working += newRow
                        written += newRow
                    }
                }
                rows.clear()
                rows.addAll(working)
                if (representation) reply(req, 201, written, 0) else send(req.ex, 201, null, null)
            }
            "PATCH" -> {
                val changes = req.jsonBody() as? JsonObject ?: throw pgError(400, "PGRST102", "Empty or invalid json")
                val updated = mutableListOf<JsonObject>()
                for (i in rows.indices) {
                    if (filter(rows[i])) {
                        // PATCH merges whatever keys are sent into the matching rows. PostgREST
                        // would reject an unknown column here as well.
                        rows[i] = JsonObject(rows[i] + changes)
                        updated += rows[i]
                    }
                }
                if (representation) reply(req, 200, updated, 0) else send(req.ex, 204, null, null)
            }
            "DELETE" -> {
                val deleted = rows.filter { filter(it) }
                rows.removeAll { filter(it) }
                if (representation) reply(req, 200, deleted, 0) else send(req.ex, 204, null, null)
            }
            else -> throw pgError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
    }

    /** Sends rows cut to the `select` columns, as an array or, when asked, as one object. */
    private fun reply(req: Request, status: Int, rows: List<JsonObject>, offset: Int) {
        val projected = rows.map { project(it, req.param("select")) }
        val single = req.header("Accept")?.contains("application/vnd.pgrst.object+json") == true
        if (single) {
            if (projected.size != 1) {
                throw pgError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned",
                    "The result contains ${projected.size} rows")
            }
            sendJson(req.ex, status, projected[0], "application/vnd.pgrst.object+json; charset=utf-8")
        } else {
            // The total after the slash is always *. A Prefer count=exact header is ignored here,
            // whereas PostgREST then reports the real row count.
            val range = if (projected.isEmpty()) "*/*" else "$offset-${offset + projected.size - 1}/*"
            req.ex.responseHeaders.add("Content-Range", range)
            sendJson(req.ex, status, JsonArray(projected))
        }
    }

    private fun project(row: JsonObject, select: String?): JsonObject {
        val columns = splitTopLevel(select ?: "*").map { it.trim() }.filter { it.isNotEmpty() }
        if (columns.isEmpty() || "*" in columns) return row
        val out = LinkedHashMap<String, JsonElement>()
        for (column in columns) {
            // Embedded resources are refused with 400 here. PostgREST resolves them through
            // foreign keys.
            if ('(' in column) throw pgError(400, "PGRST100", "embedded resources are not supported by the stand-in: $column")
            val withoutCast = column.substringBefore("::")
            val alias = if (':' in withoutCast) withoutCast.substringBefore(':') else null
            val name = withoutCast.substringAfter(':').removeSurrounding("\"")
            row[name]?.let { out[alias ?: name] = it }
        }
        return JsonObject(out)
    }

    private fun sortRows(rows: List<JsonObject>, order: String?): List<JsonObject> {
        if (order.isNullOrBlank()) return rows
        val keys = order.split(',').map { term ->
            val parts = term.trim().split('.')
            val desc = parts.getOrNull(1) == "desc"
            val nullsFirst = when {
                "nullsfirst" in parts -> true
                "nullslast" in parts -> false
                else -> desc
            }
            Triple(parts[0], desc, nullsFirst)
        }
        return rows.sortedWith { a, b ->
            for ((column, desc, nullsFirst) in keys) {
                val x = a[column]
                val y = b[column]
                val c = when {
                    !x.isValue() && !y.isValue() -> 0
                    !x.isValue() -> if (nullsFirst) -1 else 1
                    !y.isValue() -> if (nullsFirst) 1 else -1
                    else -> compareJson(x!!, y!!).let { if (desc) -it else it }
                }
                if (c != 0) return@sortedWith c
            }
            0
        }
    }

    // Filters: column=op.value, or=(a.eq.x,b.eq.y), and=(...), with not. in front of either.

    private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

    private fun parseFilters(req: Request): (JsonObject) -> Boolean {
        val conditions = req.query.filter { it.first !in reserved }.map { (key, value) ->
            val negate = key.startsWith("not.")
            when (val name = key.removePrefix("not.")) {
                "or", "and" -> group(name == "or", negate, value)
                else -> columnCondition(name, value, quoted = false)
            }
        }
        return { row -> conditions.all { it(row) } }
    }

    private fun group(isOr: Boolean, negate: Boolean, text: String): (JsonObject) -> Boolean {
        if (!text.startsWith("(") || !text.endsWith(")")) throw pgError(400, "PGRST100", "failed to parse logic tree ($text)")
        val items = splitTopLevel(text.substring(1, text.length - 1)).map { item ->
            val itemNegate = item.startsWith("not.")
            val rest = item.removePrefix("not.")
            when {
                rest.startsWith("or(") -> group(true, itemNegate, rest.substring(2))
                rest.startsWith("and(") -> group(false, itemNegate, rest.substring(3))
                else -> {
                    val dot = item.indexOf('.')
                    if (dot < 0) throw pgError(400, "PGRST100", "failed to parse logic tree ($text)")
                    columnCondition(item.substring(0, dot), item.substring(dot + 1), quoted = true)
                }
            }
        }
        return { row ->
            val r = if (isOr) items.any { it(row) } else items.all { it(row) }
            r != negate
        }
    }

    private fun columnCondition(column: String, expression: String, quoted: Boolean): (JsonObject) -> Boolean {
        val negate = expression.startsWith("not.")
        val expr = expression.removePrefix("not.")
        val dot = expr.indexOf('.')
        if (dot < 0) throw pgError(400, "PGRST100", "failed to parse filter ($expression)")
        val op = expr.substring(0, dot)
        val operand = expr.substring(dot + 1).let { if (quoted) unquote(it) else it }
        // Only eq, neq, gt, gte, lt, lte and is are handled here. PostgREST also supports
        // operators such as in, like and ilike, which give a 400 here.
        val test: (JsonElement?) -> Boolean = when (op) {
            "eq" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) == 0 }
            "neq" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) != 0 }
            "gt" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) > 0 }
            "gte" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) >= 0 }
            "lt" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) < 0 }
            "lte" -> { v -> v.isValue() && compareJson(v!!, JsonPrimitive(operand)) <= 0 }
            "is" -> when (operand.lowercase()) {
                "null" -> { v -> v == null || v is JsonNull }
                "true", "false" -> { v -> (v as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull == operand.lowercase() }
                else -> throw pgError(400, "PGRST100", "failed to parse filter ($expression)")
            }
            else -> throw pgError(400, "PGRST100", "failed to parse filter ($expression)", hint = "operator $op is not supported by the stand-in")
        }
        return { row -> test(row[column]) != negate }
    }

    // ------------------------------------------------------------------------------------ Storage

    private fun storageError(statusCode: String, error: String, message: String) = HttpError(400, buildJsonObject {
        put("statusCode", statusCode)
        put("error", error)
        put("message", message)
    })

    private fun storage(req: Request, s: List<String>) {
        when {
            s.firstOrNull() == "sign" && s.size >= 3 && req.method == "POST" -> createSignedUrl(req, s[1], s.drop(2).joinToString("/"))
            s.firstOrNull() == "sign" && s.size >= 3 && req.method == "GET" -> serveSigned(req, s[1], s.drop(2).joinToString("/"))
            s.size >= 2 && (req.method == "POST" || req.method == "PUT") -> upload(req, s[0], s.drop(1).joinToString("/"))
            s.size == 1 && req.method == "DELETE" -> deleteObjects(req, s[0])
            else -> throw storageError("404", "not_found", "Route ${req.method}:${req.ex.requestURI.rawPath} not found")
        }
    }

    /**
     * The bucket is never checked, so any bucket name is accepted. Supabase Storage refuses an
     * upload to a bucket that does not exist.
     */
    private fun upload(req: Request, bucket: String, path: String) {
        val key = "$bucket/$path"
        val upsert = req.header("x-upsert")?.equals("true", true) == true
        val existing = objects[key]
        if (req.method == "POST" && existing != null && !upsert) throw storageError("409", "Duplicate", "The resource already exists")
        if (req.method == "PUT" && existing == null && !upsert) throw storageError("404", "not_found", "Object not found")
        val now = timestamp()
        val stored = StoredObject(existing?.id ?: UUID.randomUUID().toString(), req.body,
            req.header("Content-Type") ?: "application/octet-stream", existing?.createdAt ?: now, now)
        objects[key] = stored
        sendJson(req.ex, 200, buildJsonObject { put("Key", key); put("Id", stored.id) })
    }

    private fun deleteObjects(req: Request, bucket: String) {
        val prefixes = ((req.jsonBody() as? JsonObject)?.get("prefixes") as? JsonArray)
            ?: throw storageError("400", "Error", "body must have required property 'prefixes'")
        val deleted = buildJsonArray {
            for (p in prefixes) {
                val name = p.jsonPrimitive.content
                val removed = objects.remove("$bucket/$name") ?: continue
                add(buildJsonObject {
                    put("name", name)
                    put("bucket_id", bucket)
                    put("id", removed.id)
                    put("created_at", removed.createdAt)
                    put("updated_at", removed.updatedAt)
                    putJsonObject("metadata") {
                        put("size", removed.bytes.size)
                        put("mimetype", removed.contentType)
                    }
                })
            }
        }
        sendJson(req.ex, 200, deleted)
    }

    private fun createSignedUrl(req: Request, bucket: String, path: String) {
        val expiresIn = ((req.jsonBody() as? JsonObject)?.get("expiresIn") as? JsonPrimitive)?.longOrNull
        if (expiresIn == null || expiresIn < 1) throw storageError("400", "Error", "body/expiresIn must be >= 1")
        if ("$bucket/$path" !in objects) throw storageError("404", "not_found", "Object not found")
        val now = Instant.now().epochSecond
        val token = signJwt(buildJsonObject {
            put("url", "$bucket/$path")
            put("iat", now)
            put("exp", now + expiresIn)
        })
        val encodedPath = "$bucket/$path".split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        sendJson(req.ex, 200, buildJsonObject { put("signedURL", "/object/sign/$encodedPath?token=$token") })
    }

    private fun serveSigned(req: Request, bucket: String, path: String) {
        val token = req.param("token") ?: throw storageError("400", "Error", "querystring must have required property 'token'")
        val claims = verifyJwt(token) ?: throw storageError("400", "InvalidJWT", "jwt expired or invalid signature")
        if (claims.string("url") != "$bucket/$path") throw storageError("400", "InvalidSignature", "The url do not match the signature")
        val stored = objects["$bucket/$path"] ?: throw storageError("404", "not_found", "Object not found")
        send(req.ex, 200, stored.bytes, stored.contentType)
    }

    // ------------------------------------------------------------------------------------ helpers

    /** ISO-8601 UTC instant with microseconds, strictly increasing so creation order is kept. */
    private fun timestamp(): String {
        var now = Instant.now().truncatedTo(ChronoUnit.MICROS)
        if (!now.isAfter(lastTimestamp)) now = lastTimestamp.plus(1, ChronoUnit.MICROS)
        lastTimestamp = now
        return TIMESTAMP_FORMAT.format(now)
    }
}

private val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

private fun JsonElement?.isValue(): Boolean = this != null && this !is JsonNull

private fun JsonElement.text(): String = if (this is JsonPrimitive) content else toString()

/**
 * Compares a stored value with another value or a filter's text: when the stored value is a JSON
 * number, numerically; timestamps and dates in time; anything else as text (as Postgres compares
 * by the column's type).
 */
private fun compareJson(a: JsonElement, b: JsonElement): Int {
    val ta = a.text()
    val tb = b.text()
    if (a is JsonPrimitive && !a.isString && a.booleanOrNull == null) {
        val na = ta.toBigDecimalOrNull()
        val nb = tb.toBigDecimalOrNull()
        if (na != null && nb != null) return na.compareTo(nb)
    }
    if (a is JsonPrimitive && a.isString) {
        val ia = toInstantOrNull(ta)
        val ib = if (ia != null) toInstantOrNull(tb) else null
        if (ia != null && ib != null) return ia.compareTo(ib)
    }
    return ta.compareTo(tb)
}

private fun toInstantOrNull(s: String): Instant? =
    runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()

/** Splits on commas that are outside double quotes and parentheses. */
private fun splitTopLevel(s: String): List<String> {
    val out = mutableListOf<String>()
    val current = StringBuilder()
    var depth = 0
    var inQuotes = false
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            inQuotes && c == '\\' && i + 1 < s.length -> { current.append(c).append(s[i + 1]); i++ }
            c == '"' -> { inQuotes = !inQuotes; current.append(c) }
            !inQuotes && c == '(' -> { depth++; current.append(c) }
            !inQuotes && c == ')' -> { depth--; current.append(c) }
            !inQuotes && depth == 0 && c == ',' -> { out += current.toString(); current.clear() }
            else -> current.append(c)
        }
        i++
    }
    if (current.isNotEmpty() || out.isNotEmpty()) out += current.toString()
    return out
}

/** Removes the double quotes supabase-kt puts around values inside or(...)/and(...). */
private fun unquote(s: String): String {
    if (s.length < 2 || !s.startsWith("\"") || !s.endsWith("\"")) return s
    val out = StringBuilder()
    var i = 1
    while (i < s.length - 1) {
        val c = s[i]
        if (c == '\\' && i + 1 < s.length - 1) { out.append(s[i + 1]); i += 2 } else { out.append(c); i++ }
    }
    return out.toString()
}

/** Percent-decodes UTF-8; in query strings '+' also stands for a space. */
private fun percentDecode(s: String, plusIsSpace: Boolean): String {
    if ('%' !in s && !(plusIsSpace && '+' in s)) return s
    val bytes = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '%' && i + 2 < s.length && s.substring(i + 1, i + 3).toIntOrNull(16) != null -> {
                bytes.write(s.substring(i + 1, i + 3).toInt(16)); i += 3
            }
            c == '+' && plusIsSpace -> { bytes.write(' '.code); i++ }
            else -> { bytes.write(c.toString().toByteArray(Charsets.UTF_8)); i++ }
        }
    }
    return bytes.toString(Charsets.UTF_8)
}

private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement, contentType: String = "application/json; charset=utf-8") =
    send(ex, status, body.toString().toByteArray(Charsets.UTF_8), contentType)

private fun send(ex: HttpExchange, status: Int, body: ByteArray?, contentType: String?) {
    if (contentType != null) ex.responseHeaders.set("Content-Type", contentType)
    if (body == null || body.isEmpty() || ex.requestMethod.equals("HEAD", true)) {
        ex.sendResponseHeaders(status, -1)
    } else {
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
