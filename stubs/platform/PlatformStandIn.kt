// A stand-in for the fleet platform (device API, driver API, pairing), its R2 upload host and the
// update feed host, used because those servers can't be reached here. A plain HTTPS server on
// 127.0.0.1:443 (JDK com.sun.net.httpserver): the build's hosts file maps the app's fixed host
// names to this machine, and its certificate (made by keytool at build time, see pom.xml) is in the
// test JVM's trust store. It answers from what it receives and keeps what it was sent.
package standin.platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PlatformStandIn {
    const val STORAGE_HOST = "standin-account.r2.cloudflarestorage.com"
    private const val BUCKET = "evidence"
    private val apiHosts = setOf("api.vendor.example", "api-stage.vendor.example", "api-stage.tracker.example")
    private val random = SecureRandom()
    private var server: HttpsServer? = null

    private class Driver(val id: String, val cpf: String, val pin: String, val name: String, var photo: ByteArray? = null)
    private class Challenge(val imei: String, val driver: Driver, val expiresAt: Long)
    private class Session(val id: String, val driver: Driver, val startedAt: Long, val expiresAt: Long)
    private class Pairing(val id: String, val code: String, val imei: String, val tokenHash: String, val expiresAt: Long, var vehicleId: String? = null, var vehicleLabel: String? = null)

    private val devices = ConcurrentHashMap<String, String>() // imei -> SHA-256 of its bearer token
    private val drivers = ConcurrentHashMap<String, Driver>() // cpf -> driver
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val sessions = ConcurrentHashMap<String, Session>() // imei -> driver session
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val commands = ConcurrentHashMap<String, MutableList<JSONObject>>() // imei -> pending commands
    private val videoSessions = ConcurrentHashMap<String, String>() // publisher session id -> imei
    private val uploads = ConcurrentHashMap<String, JSONObject>() // signature -> upload-url request + path
    private val feed = ConcurrentHashMap<String, ByteArray>() // update host path -> bytes

    /** Items received, by "kind:id" (telemetry, event, command_ack). */
    val received = ConcurrentHashMap<String, JSONObject>()
    /** Uploaded objects, by object path. */
    val objects = ConcurrentHashMap<String, ByteArray>()
    /** Media records confirmed through /media/complete, by media id. */
    val media = ConcurrentHashMap<String, JSONObject>()
    val liveFrames = CopyOnWriteArrayList<ByteArray>()
    /** FLV streams received on video ingest, by publisher session id, as they arrive. */
    val videoStreams = ConcurrentHashMap<String, ByteArrayOutputStream>()
    /** Sessions whose ingest stream the device ended. */
    val endedVideoStreams: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Synchronized
    fun start() {
        if (server != null) return
        val dir = File(checkNotNull(System.getProperty("standin.dir")) { "standin.dir not set" })
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** What the portal does once a device is linked: its IMEI and bearer token are accepted. */
    fun addDevice(imei: String, token: String) { devices[imei] = sha256(token) }
    fun revokeDevice(imei: String) { devices.remove(imei) }
    fun addDriver(cpf: String, pin: String, name: String) { drivers[cpf] = Driver(UUID.randomUUID().toString(), cpf, pin, name) }
    /** What the portal does for a command a person gives; a VIDEO_START opens its session's ingest. */
    fun queueCommand(imei: String, command: JSONObject) {
        if (command.getString("type") == "VIDEO_START") videoSessions[command.getString("publisherSessionId")] = imei
        commands.getOrPut(imei) { CopyOnWriteArrayList() }.add(command)
    }
    /** What a person does on the portal: confirms the code shown on the device for a vehicle. */
    fun approvePairing(code: String, vehicleId: String, vehicleLabel: String?) {
        val pairing = pairings.values.single { it.code == code && it.expiresAt > System.currentTimeMillis() }
        pairing.vehicleId = vehicleId
        pairing.vehicleLabel = vehicleLabel
        devices[pairing.imei] = pairing.tokenHash
    }
    /** Serves bytes at a path of the update host (the feed and the APK it names). */
    fun publish(path: String, bytes: ByteArray) { feed[path] = bytes }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        // The video ingest is kept as it streams in, before its body ends.
        if (host in apiHosts && exchange.requestURI.path.endsWith("/ingest")) return ingest(exchange)
        val body = exchange.requestBody.readBytes()
        when {
            host.endsWith(".r2.cloudflarestorage.com") -> storage(exchange, body)
            host == "updates.example" -> feed[exchange.requestURI.path]?.let { reply(exchange, 200, it, "application/octet-stream") }
                ?: reply(exchange, 404)
            host in apiHosts -> try {
                api(exchange, body)
            } catch (failure: Exception) {
                reply(exchange, 400, JSONObject().put("error", failure.toString()))
            }
            else -> reply(exchange, 404)
        }
    }

    private fun storage(exchange: HttpExchange, body: ByteArray) {
        // Only the X-Amz-Signature value is read, and it is used as a lookup key. R2 checks an S3
        // Signature Version 4 computed over the request, and refuses the URL once its
        // X-Amz-Expires period has passed. This stub does neither.
        val signature = exchange.requestURI.query.orEmpty().substringAfter("X-Amz-Signature=", "")
        val upload = uploads[signature]
        if (
            exchange.requestMethod != "PUT" || upload == null ||
            exchange.requestURI.path != "/$BUCKET/${upload.getString("path")}" ||
            exchange.requestHeaders.getFirst("Content-Type") != upload.getString("contentType") ||
            body.size.toLong() != upload.getLong("sizeBytes")
        ) return reply(exchange, 403)
        // Removing the entry makes each upload URL work only once. An S3-style presigned URL on R2
        // can be used again until it expires.
        uploads.remove(signature)
        objects[upload.getString("path")] = body
        reply(exchange, 200)
    }

    private fun api(exchange: HttpExchange, body: ByteArray) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val json = if (body.isEmpty() || exchange.requestHeaders.getFirst("Content-Type") != "application/json") null
            else JSONObject(String(body, Charsets.UTF_8))
        if (path == "/android-tracker/pairing" && method == "POST") {
            val pairing = Pairing(
                UUID.randomUUID().toString(), (1..8).joinToString("") { random.nextInt(10).toString() },
                json!!.getString("imei"), json.getString("tokenHash"), System.currentTimeMillis() + 10 * 60_000L
            )
            pairings[pairing.id] = pairing
            return reply(exchange, 201, pairingJson(pairing))
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        // A pairing is read back only with the token whose hash created it.
        if (path.startsWith("/android-tracker/pairing/") && method == "GET") {
            return pairings[path.substringAfterLast('/')]?.let { if (it.tokenHash == sha256(token)) reply(exchange, 200, pairingJson(it)) else reply(exchange, 401) }
                ?: reply(exchange, 404)
        }
        val match = Regex("/android-tracker/([0-9]{15})(/.+)").matchEntire(path) ?: return reply(exchange, 404)
        val (imei, suffix) = match.destructured
        if (devices[imei] == null || devices[imei] != sha256(token)) return reply(exchange, 401)
        when {
            method == "POST" && suffix == "/telemetry" -> {
                require(json!!.getString("deviceId") == imei)
                val items = json.getJSONArray("items")
                val ids = JSONArray()
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    received["telemetry:${item.getString("id")}"] = item
                    ids.put(item.getString("id"))
                }
                reply(exchange, 200, JSONObject().put("ids", ids))
            }
            method == "POST" && suffix == "/batch" -> {
                require(json!!.getString("deviceId") == imei)
                val items = json.getJSONArray("items")
                val ids = JSONArray()
                val results = JSONArray()
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val id = item.getString("id")
                    val kind = item.getString("kind")
                    val status = when {
                        kind !in setOf("telemetry", "event", "command_ack") -> "REJECTED"
                        received.putIfAbsent("$kind:$id", item.getJSONObject("payload")) != null -> "NOOP"
                        else -> "ACKED"
                    }
                    if (kind == "command_ack") commands[imei]?.removeIf { it.getString("id") == id }
                    ids.put(id)
                    results.put(JSONObject().put("id", id).put("status", status))
                }
                reply(exchange, 200, JSONObject().put("ids", ids).put("results", results))
            }
            method == "POST" && suffix == "/media/upload-url" -> {
                val id = json!!.getString("id")
                val extension = mapOf("video/mp4" to "mp4", "image/jpeg" to "jpg").getValue(json.getString("contentType"))
                val objectPath = "alarm-media/$imei/android/${devices.getValue(imei).take(24)}/$id/CH${json.getInt("channel")}.$extension"
                val signature = UUID.randomUUID().toString().replace("-", "")
                uploads[signature] = JSONObject(json.toString()).put("path", objectPath)
                reply(exchange, 200, JSONObject()
                    .put("uploadUrl", "https://$STORAGE_HOST/$BUCKET/$objectPath?X-Amz-Signature=$signature")
                    .put("objectUrl", "https://$STORAGE_HOST/$BUCKET/$objectPath")
                    .put("path", objectPath))
            }
            method == "POST" && suffix == "/media/complete" -> {
                val stored = objects[json!!.getString("path")]
                if (stored == null || stored.size.toLong() != json.getLong("sizeBytes")) return reply(exchange, 409)
                media[json.getString("id")] = json
                reply(exchange, 200, JSONObject().put("ok", true).put("id", json.getString("id")))
            }
            method == "GET" && suffix == "/commands" ->
                reply(exchange, 200, JSONObject().put("commands", JSONArray(commands[imei].orEmpty().toList())))
            method == "POST" && suffix.startsWith("/live/") -> {
                liveFrames += body
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            method == "GET" && suffix == "/driver" -> reply(exchange, 200, driverJson(imei))
            method == "POST" && suffix == "/driver/auth" -> {
                val driver = drivers[json!!.getString("cpf")]?.takeIf { it.pin == json.getString("pin") }
                    ?: return reply(exchange, 401)
                val id = UUID.randomUUID().toString()
                val challenge = Challenge(imei, driver, System.currentTimeMillis() + 5 * 60_000L)
                challenges[id] = challenge
                reply(exchange, 200, JSONObject().put("challengeId", id).put("expiresAt", challenge.expiresAt)
                    .put("driver", JSONObject().put("name", driver.name)))
            }
            method == "POST" && suffix.startsWith("/driver/photo/") -> {
                val challenge = challenges.remove(suffix.substringAfterLast('/'))
                    ?.takeIf { it.imei == imei && it.expiresAt > System.currentTimeMillis() }
                    ?: return reply(exchange, 404)
                val photo = multipartFile(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), body)
                if (photo.size < 4 || photo[0] != 0xFF.toByte() || photo[1] != 0xD8.toByte()) return reply(exchange, 422)
                challenge.driver.photo = photo
                val now = System.currentTimeMillis()
                sessions[imei] = Session(UUID.randomUUID().toString(), challenge.driver, now, now + 12 * 60 * 60_000L)
                reply(exchange, 200, driverJson(imei))
            }
            method == "POST" && suffix == "/driver/end" -> {
                sessions.remove(imei)
                reply(exchange, 200, driverJson(imei))
            }
            else -> reply(exchange, 404)
        }
    }

    private fun ingest(exchange: HttpExchange) {
        val match = Regex("/android-tracker/([0-9]{15})/video/sessions/([0-9a-f-]{36})/ingest").matchEntire(exchange.requestURI.path)
            ?: return reply(exchange, 404)
        val (imei, session) = match.destructured
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (devices[imei] == null || devices[imei] != sha256(token)) return reply(exchange, 401)
        if (exchange.requestMethod != "POST" || videoSessions[session] != imei) return reply(exchange, 404)
        exchange.requestBody.copyTo(ByteArrayOutputStream().also { videoStreams[session] = it })
        endedVideoStreams += session
        reply(exchange, 200, JSONObject().put("ok", true))
    }

    private fun driverJson(imei: String): JSONObject {
        val session = sessions[imei]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: return JSONObject().put("session", JSONObject.NULL)
        return JSONObject()
            .put("session", JSONObject().put("sessionId", session.id).put("driverProfileId", session.driver.id)
                .put("startedAt", session.startedAt).put("expiresAt", session.expiresAt))
            .put("driver", JSONObject().put("id", session.driver.id).put("name", session.driver.name)
                .put("hasPhoto", session.driver.photo != null))
    }

    private fun pairingJson(pairing: Pairing) = JSONObject()
        .put("pairingId", pairing.id)
        .put("code", pairing.code)
        .put("imei", pairing.imei)
        .put("expiresAt", Instant.ofEpochMilli(pairing.expiresAt).toString())
        .put("vehicleId", pairing.vehicleId ?: JSONObject.NULL)
        .put("vehicleLabel", pairing.vehicleLabel ?: JSONObject.NULL)

    // The one file part of a multipart/form-data body.
    private fun multipartFile(contentType: String, body: ByteArray): ByteArray {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { return ByteArray(0) }
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n", text.indexOf("--$boundary")).takeIf { it >= 0 }?.plus(4) ?: return ByteArray(0)
        val end = text.indexOf("\r\n--$boundary--", start).takeIf { it >= 0 } ?: return ByteArray(0)
        return body.copyOfRange(start, end)
    }

    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) =
        reply(exchange, status, json.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray? = null, contentType: String? = null) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        exchange.sendResponseHeaders(status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
    }
}
