// Stand-in for the SDK's services, used by tests and the example: one small HTTPS server on this
// machine for the SDK's fixed host names (the region bootstrap, the avatar API and its files, the
// driving-service WebSocket, and sinks for the OTLP telemetry). The SDK reaches it through JVM
// settings: -Djdk.net.hosts.file=stubs/server/hosts and a trust store holding server.p12's certificate.
package ai.vallavex.avatarkit.stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Tests call [start] (idempotent), then read what the server saw. Every call goes to the running
 * server itself (`/_standin/...`), so a class loader that finds port 443 already taken by an earlier
 * instance in this JVM (Robolectric sandboxes) sees the same state.
 */
object StandInServer {
    const val PASSWORD = "avatarkit"
    const val DEFAULT_REGION = "us-west"
    /** Avatar ids the avatar API and the driving service know. */
    val AVATAR_IDS = setOf("demo-avatar", "demo-avatar-2")
    /** Answers metadata the SDK cannot decode (InvalidAvatarMetadata). */
    const val BROKEN_AVATAR_ID = "broken-avatar"

    /** Folder with server.p12 and files/; relative to the working directory (the repo root). */
    val dir = File(System.getProperty("avatarkit.standin.dir", "stubs/server"))
    private var server: MockWebServer? = null
    private var started = false
    private var port = 443
    private val client by lazy { OkHttpClient() }

    @Synchronized
    fun start(port: Int = 443) {
        if (started) return
        this.port = port
        val ks = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { ks.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = MockWebServer()
        s.useHttps(tls.socketFactory, false)
        s.protocols = listOf(Protocol.HTTP_1_1)
        s.dispatcher = Routes(dir)
        try {
            s.start(InetAddress.getByName("127.0.0.1"), port)
            server = s
        } catch (e: BindException) {
            // Already served by an earlier instance in this JVM (another class loader): use that one.
            s.shutdown()
            if (e.message?.contains("in use") != true) throw e
        }
        started = true
    }

    /** Stops the server if this class loader started it. */
    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
        started = false
    }

    /** Clears recordings and the bootstrap count, and sets the region back to [DEFAULT_REGION]. */
    fun reset() { admin("reset", "") }

    /** Region the bootstrap answers in `region.current`. */
    var region: String
        get() = String(admin("region"))
        set(value) { admin("region", value) }

    /** HTTP status the telemetry sinks answer with (after recording the body); 200 unless a test rejects. */
    var sinkStatus: Int
        get() = String(admin("sink-status")).toInt()
        set(value) { admin("sink-status", value.toString()) }

    /** Number of `POST /bootstrap` calls (region resolution and clock sync both make one). */
    fun bootstrapCount(): Int = String(admin("bootstraps")).toInt()

    /** Bodies received by the sinks whose "host/path" contains [sink] (all sinks for ""), oldest first. */
    fun bodies(sink: String = ""): List<ByteArray> {
        val input = DataInputStream(admin("bodies?sink=$sink").inputStream())
        return List(input.readInt()) { ByteArray(input.readInt()).also { input.readFully(it) } }
    }

    /** Whether any sink body (OTLP protobuf, or JSON) contains [text], e.g. an event name. */
    fun received(text: String, sink: String = ""): Boolean {
        val needle = text.toByteArray()
        return bodies(sink).any { b -> (0..b.size - needle.size).any { i -> needle.indices.all { b[i + it] == needle[it] } } }
    }

    private fun admin(path: String, post: String? = null): ByteArray {
        val request = Request.Builder().url("https://localhost:$port/_standin/$path")
        if (post != null) request.post(post.toRequestBody())
        client.newCall(request.build()).execute().use { resp ->
            check(resp.isSuccessful) { "stand-in server: HTTP ${resp.code} for $path" }
            return resp.body!!.bytes()
        }
    }
}

/** Routes by Host header and path. */
private class Routes(private val dir: File) : Dispatcher() {
    private val sinks = ConcurrentHashMap<String, MutableList<ByteArray>>()
    private val bootstraps = AtomicInteger()
    @Volatile private var region = StandInServer.DEFAULT_REGION
    @Volatile private var sinkStatus = 200

    override fun dispatch(request: RecordedRequest): MockResponse {
        val hostHeader = request.getHeader("Host") ?: ""
        val host = hostHeader.substringBefore(':')
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when {
            path.startsWith("/_standin/") -> admin(path.removePrefix("/_standin/"), request, url.queryParameter("sink") ?: "")
            host == "api.vendor.example" && path == "/bootstrap" -> bootstrap()
            request.method == "POST" && (path.matches(Regex(".*/v1/(logs|metrics|traces)")) || path == "/batch-upload-log") -> {
                val body = request.body.readByteArray()
                val plain = if (request.getHeader("Content-Encoding") == "gzip") GZIPInputStream(body.inputStream()).readBytes() else body
                sinks.computeIfAbsent(host + path) { Collections.synchronizedList(mutableListOf()) }.add(plain)
                MockResponse().setResponseCode(sinkStatus).setHeader("Content-Type", request.getHeader("Content-Type") ?: "application/x-protobuf")
            }
            host.matches(Regex("api\\.[a-z0-9-]+\\.avatar(-cn)?\\.example")) -> avatarApi(hostHeader, path, request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun admin(op: String, request: RecordedRequest, sink: String): MockResponse = when (op) {
        "reset" -> { sinks.clear(); bootstraps.set(0); region = StandInServer.DEFAULT_REGION; sinkStatus = 200; MockResponse() }
        "sink-status" -> { if (request.method == "POST") sinkStatus = request.body.readUtf8().toInt(); MockResponse().setBody("$sinkStatus") }
        "region" -> { if (request.method == "POST") region = request.body.readUtf8(); MockResponse().setBody(region) }
        "bootstraps" -> MockResponse().setBody(bootstraps.get().toString())
        "bodies" -> {
            val found = sinks.filterKeys { it.contains(sink) }.values.flatMap { synchronized(it) { it.toList() } }
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply { writeInt(found.size); found.forEach { writeInt(it.size); write(it) } }
            MockResponse().setBody(Buffer().write(out.toByteArray()))
        }
        else -> MockResponse().setResponseCode(404)
    }

    /** Region answer and NTP-style time sync (epoch ms), as network/BootstrapClient decodes them. */
    private fun bootstrap(): MockResponse {
        val received = System.currentTimeMillis()
        bootstraps.incrementAndGet()
        return json(
            """{"region":{"current":"$region","candidates":["us-west","cn-north-1"]},""" +
                """"time_sync":{"server_receive_ms":$received,"server_send_ms":${System.currentTimeMillis()},"version":1}}""",
        )
    }

    private fun avatarApi(hostHeader: String, path: String, request: RecordedRequest): MockResponse {
        if (path.startsWith("/files/")) {
            val file = File(dir, "files/" + path.removePrefix("/files/"))
            if (path.contains("..") || !file.isFile) return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(file.readBytes()))
        }
        if (path.startsWith("/v2/avatar/")) {
            val id = path.removePrefix("/v2/avatar/")
            return when (id) {
                in StandInServer.AVATAR_IDS -> json(avatarAsset("https://$hostHeader/files"))
                StandInServer.BROKEN_AVATAR_ID -> json("""{"version":"1.0.0","models":{"shape":{}},"camera":{}}""")
                else -> json("""{"errors":[{"status":404,"title":"Not Found","detail":"avatar $id not found"}]}""").setResponseCode(404)
            }
        }
        if (path == "/v2/driveningress/websocket") {
            val id = request.requestUrl?.queryParameter("id") ?: ""
            // NetworkLayer maps a refused handshake's HTTP status: 400 SessionTokenInvalid, 404 AvatarIDUnrecognized.
            return when {
                request.getHeader("X-Session-Key").isNullOrBlank() -> json("""{"error":"session token invalid"}""").setResponseCode(400)
                id !in StandInServer.AVATAR_IDS -> json("""{"error":"avatar $id unrecognized"}""").setResponseCode(404)
                else -> MockResponse().withWebSocketUpgrade(DrivingSession(id))
            }
        }
        return MockResponse().setResponseCode(404)
    }

    /** The AvatarAsset JSON that assets/AvatarAssetMapper reads; frameFallback becomes mono.pb. */
    private fun avatarAsset(files: String): String {
        fun res(type: String, name: String) = """{"type":"$type","local":"$name","remote":"$files/$name"}"""
        return """{"version":"1.0.0","updatedAt":"2025-01-01T00:00:00Z","compatibilityFlags":["standin"],""" +
            """"models":{"shape":{"resource":${res("shape", "shape.pb")}},""" +
            """"gs":{"resource":${res("ply", "sd.ply")},"xrResource":${res("ply.gz", "sd.ply.gz")}}},""" +
            """"animations":{"frameIdle":{"resource":${res("animation", "idle.pb")}},""" +
            """"frameFallback":{"resource":${res("animation", "mono.pb")}}},""" +
            """"camera":{"fovXRadians":0.6,"fovYRadians":0.8,"rotation":0.0,"translationX":0.0,"translationY":0.0,"translationZ":1.5},""" +
            """"transform":{"scale":1.0,"x":0.0,"y":0.0}}"""
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
