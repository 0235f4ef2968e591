/*
 * Stand-in for the app's backend servers (radio-api.example, api.example, simplestore.example,
 * legal.example, apps-legal.example, and the station images and streams), which do not exist here.
 * It listens on a free local port as an HTTP proxy: the runs set the JVM's proxy properties to it,
 * so the app keeps its own URLs. https arrives as CONNECT and is answered with TLS under the key
 * that the build made (target/stub-tls.p12). Its data is loaded from stubs/backend/backend-data.json
 * and kept in memory; every answer is computed from it.
 */
package stub.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Handles one request per connection and then closes it, where a real server can keep a connection
 * alive. A body is read only by Content-Length, never as chunked encoding. Every status but 200
 * carries the reason "Error", and any exception while routing comes back as a 500 with a JSON
 * error. Changes from increment, rankup, rankdown and push-token inserts live only in this
 * instance's memory and are gone with it.
 */
class StubBackend(dataFile: File = File(System.getProperty("stub.data", "../stubs/backend/backend-data.json")),
                  private val keyStore: File = File(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    val stations: List<JsonObject> = data.getAsJsonArray("stations").map { it.asJsonObject }
    val pushTokens = ArrayList<JsonObject>()
    val requests = ArrayList<String>()
    private val started = System.currentTimeMillis()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val tls: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    init {
        // Ages in the data become insert times, so "new" stations stay new.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
        stations.forEach {
            val hours = it.remove("age_hours").asLong
            it.addProperty("ts_insert", format.format(Date(System.currentTimeMillis() - hours * 3_600_000)))
        }
    }

    /** Starts serving and points this JVM's HTTP and HTTPS proxy settings at it. */
    fun start(): StubBackend {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread({ socket.use { serve(it) } }, "stub-backend-conn").apply { isDaemon = true }.start()
            }
        }, "stub-backend").apply { isDaemon = true }.start()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        System.setProperty("http.nonProxyHosts", "")
        return this
    }

    fun stop() {
        server.close()
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
    }

    fun station(id: String) = stations.firstOrNull { it["_id"].asString == id }

    private class Request(val method: String, val target: String, val headers: Map<String, String>, val body: String)

    private fun readRequest(input: InputStream): Request? {
        fun line(): String? {
            val sb = StringBuilder()
            while (true) {
                val c = input.read()
                if (c == -1) return if (sb.isEmpty()) null else sb.toString()
                if (c == '\n'.code) return sb.toString().trimEnd('\r')
                sb.append(c.toChar())
            }
        }
        val start = line()?.split(" ") ?: return null
        if (start.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val h = line() ?: break
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        return Request(start[0], start[1], headers, String(body, Charsets.UTF_8))
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val request = readRequest(input) ?: return
        if (request.method == "CONNECT") {
            socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val (host, port) = request.target.split(":").let { it[0] to (it.getOrNull(1)?.toInt() ?: 443) }
            val secure = tls.socketFactory.createSocket(socket, host, port, true) as SSLSocket
            secure.useClientMode = false
            secure.use {
                val inner = readRequest(BufferedInputStream(it.inputStream)) ?: return
                answer(URI("https://$host:$port${inner.target}"), inner, it.outputStream)
            }
        } else
            answer(URI(request.target), request, socket.getOutputStream())
    }

    private fun answer(uri: URI, request: Request, out: OutputStream) {
        synchronized(requests) { requests.add("${request.method} $uri") }
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, type, body) = try {
            route(uri.host, uri.path, query, request)
        } catch (e: Exception) {
            Triple(500, JSON, error(e.toString()))
        }
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    private fun route(host: String, path: String, query: Map<String, String>, request: Request): Triple<Int, String, ByteArray> {
        val api = "/api/nodel_radiohunt/"
        return when {
            host == "radio-api.example" && path == api + "find" -> ok(success(find(query)))
            host == "radio-api.example" && path.startsWith(api) -> ok(change(path.removePrefix(api), query))
            host == "api.example" && path == "/api/gk" -> ok(success(gk(query["app_id"])))
            host == "simplestore.example" && path == "/api/push_notification/insert" && request.method == "POST" -> {
                val token = JsonParser().parse(request.body).asJsonObject
                synchronized(pushTokens) { pushTokens.add(token) }
                ok(success(JsonArray().apply { add(token) }))
            }
            host.endsWith("legal.example") -> data.getAsJsonObject("pages")[path]?.asString
                ?.let { Triple(200, "text/html", it.toByteArray()) } ?: notFound()
            host == "img.example" -> Triple(200, "image/png", File(System.getProperty("stub.image", "../src/main/res/drawable/utils_ic_logo.png")).readBytes())
            host == "stream.example" -> stream(path)
            else -> notFound()
        }
    }

    /**
     * An active station's stream; an inactive one's is refused, its segments too. Audio is 1024
     * bytes. Live TV (.m3u8) is a live HLS media playlist whose window moves on with the clock
     * since the backend started; its segments, the stream's path without extension then
     * /<sequence>.aac, are packed audio: ADTS frames after an ID3 tag with their timestamp.
     */
    private fun stream(path: String): Triple<Int, String, ByteArray> {
        val station = stations.firstOrNull { s ->
            URI(s["url"].asString).path.let { it == path || path.startsWith(it.substringBeforeLast('.') + "/") }
        }
        if (station?.get("status")?.asString != "active") return notFound()
        return when {
            path.endsWith(".m3u8") -> Triple(200, "application/vnd.apple.mpegurl", livePlaylist(path.substringAfterLast('/').substringBefore('.')))
            path.endsWith(".aac") -> Triple(200, "audio/aac", segment(path.substringAfterLast('/').substringBefore('.').toLong()))
            else -> Triple(200, "audio/mpeg", ByteArray(1024))
        }
    }

    private fun livePlaylist(name: String): ByteArray {
        val seconds = SEGMENT_SAMPLES / 44100.0
        val last = (System.currentTimeMillis() - started) / (seconds * 1000).toLong()
        val first = maxOf(0, last - WINDOW + 1)
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${Math.ceil(seconds).toInt()}\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            for (sequence in first..last) append("#EXTINF:%.3f,\n$name/$sequence.aac\n".format(java.util.Locale.ROOT, seconds))
        }.toByteArray()
    }

    /** Segment [sequence]: AAC-LC, mono, 44.1 kHz, each frame a 7-byte ADTS header and a silent raw block. */
    private fun segment(sequence: Long): ByteArray {
        // HLS packed audio starts with an ID3 PRIV frame that holds the 33-bit, 90 kHz timestamp.
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray()
        val pts = (sequence * SEGMENT_SAMPLES * 90000 / 44100) and 0x1FFFFFFFFL
        val priv = owner + 0 + ByteArray(8) { (pts shr (56 - 8 * it)).toByte() }
        val id3 = "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, (10 + priv.size).toByte()) +
            "PRIV".toByteArray() + byteArrayOf(0, 0, 0, priv.size.toByte(), 0, 0) + priv
        // A single channel element with max_sfb 0 (no spectral data), then the END element.
        val block = byteArrayOf(0, 0, 0, 0x07)
        val length = 7 + block.size
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (length shr 11)).toByte(),
            (length shr 3).toByte(), ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + block
        return id3 + ByteArray(frame.size * SEGMENT_SAMPLES / 1024) { frame[it % frame.size] }
    }

    /** Active stations, at most _limit, of any of the hash tags asked for as "in:a,b". */
    private fun find(query: Map<String, String>): JsonArray {
        val tags = query["hash_tag"]?.removePrefix("in:")?.split(",")?.filter { it.isNotEmpty() }
        val limit = query["_limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        return JsonArray().apply {
            synchronized(stations) {
                stations.filter { s -> query["status"]?.let { s["status"].asString == it } ?: true }
                    .filter { s -> tags == null || s.getAsJsonArray("hash_tag").any { it.asString in tags } }
                    .take(limit).forEach { add(it.deepCopy()) }
            }
        }
    }

    /** increment adds one to _field; rankup and rankdown move it by one. */
    private fun change(action: String, query: Map<String, String>): ByteArray {
        val field = query["_field"] ?: return error("missing _field")
        val delta = when (action) {
            "increment", "rankup" -> 1
            "rankdown" -> -1
            else -> return error("unknown action $action")
        }
        synchronized(stations) {
            val s = station(query["id"] ?: "") ?: return error("no station ${query["id"]}")
            s.addProperty(field, (s[field]?.takeIf { !it.isJsonNull }?.asInt ?: 0) + delta)
            return success(JsonArray().apply { add(s.deepCopy()) })
        }
    }

    private fun gk(appId: String?): JsonArray = data.getAsJsonObject("gk")[appId]?.asJsonArray ?: JsonArray()

    private fun ok(body: ByteArray) = Triple(200, JSON, body)
    private fun notFound() = Triple(404, "text/plain", "not found".toByteArray())
    private fun success(out: JsonArray) = Gson().toJson(mapOf("status" to "success", "out" to out.toString())).toByteArray()
    private fun error(msg: String) = Gson().toJson(mapOf("status" to "error", "msg" to msg)).toByteArray()

    companion object {
        private val PASS = "changeit".toCharArray()
        private const val JSON = "application/json"
        private const val SEGMENT_SAMPLES = 86 * 1024
        // A minute of segments, so a player whose clock runs behind the wall clock stays in the window.
        private const val WINDOW = 30
    }
}
