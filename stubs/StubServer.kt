// A stand-in for the signage server, which can't be had here (it is a server that commands other
// machines, and is not rebuilt). It serves the app's API from a JSON settings file on okhttp's
// mockwebserver, keeps each device's WebSocket, and lets an operator push messages with
// POST /admin/push[?deviceId=ID]. Start: see the README.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(settingsFile: File) : Dispatcher() {

    private val settings = JsonParser.parseString(settingsFile.readText()).asJsonObject
    private val baseDir = settingsFile.absoluteFile.parentFile
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    /** deviceId to the time of its last heartbeat (epoch ms). */
    val heartbeats = ConcurrentHashMap<String, Long>()
    val server = MockWebServer().also { it.dispatcher = this }

    fun start(port: Int = 0): StubServer = apply { server.start(port) }

    /** The server URL as a user types it at sign-in. */
    fun url(): String = server.url("/").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val response = route(request)
        println("${request.method} ${request.requestUrl?.encodedPath} -> ${response.status}")
        return response
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return answer(400)
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val post = request.method == "POST"
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            val deviceId = url.queryParameter("deviceId") ?: ""
            if (url.queryParameter("token") !in tokens) return answer(401)
            return MockResponse().withWebSocketUpgrade(socketListener(deviceId))
        }
        when {
            post && path == listOf("api", "auth", "login") -> return login(body(request))
            post && path == listOf("admin", "push") -> return push(url.queryParameter("deviceId"), request.body.readUtf8())
            path.size == 2 && path[0] == "media" -> return file(File(baseDir, settings.get("media").asString), path[1])
            path == listOf("app", "update.apk") -> return file(baseDir, app().get("apk").asString)
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return answer(401)
        return when {
            post && path == listOf("api", "devices", "register") -> {
                println("device registered: ${body(request)}")
                answer(200, settings.getAsJsonObject("assignment"))
            }
            post && path.size == 4 && path[0] == "api" && path[1] == "devices" && path[3] == "heartbeat" -> {
                heartbeats[path[2]] = System.currentTimeMillis()
                println("heartbeat from ${path[2]}")
                answer(200, JsonObject())
            }
            path.size == 3 && path[0] == "api" && path[1] == "playlists" ->
                settings.getAsJsonObject("playlists").getAsJsonObject(path[2])?.let { answer(200, it) } ?: answer(404)
            path == listOf("api", "app", "version") -> answer(200, JsonObject().apply {
                addProperty("versionCode", app().get("versionCode").asLong)
                addProperty("url", "/app/update.apk")
            })
            else -> answer(404)
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val known = settings.getAsJsonArray("users").any {
            val user = it.asJsonObject
            user.get("email").asString == body.get("email")?.asString &&
                user.get("password").asString == body.get("password")?.asString
        }
        if (!known) return answer(401)
        val token = UUID.randomUUID().toString()
        tokens += token
        return answer(200, JsonObject().apply { addProperty("token", token) })
    }

    private fun push(deviceId: String?, message: String): MockResponse {
        val targets = if (deviceId == null) sockets.values.toList() else listOfNotNull(sockets[deviceId])
        val sent = targets.count { it.send(message) }
        return answer(200, JsonObject().apply { addProperty("sent", sent) })
    }

    private fun socketListener(deviceId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets[deviceId] = webSocket
            println("socket opened: $deviceId")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            closed(webSocket, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket, "${t.message}")

        private fun closed(webSocket: WebSocket, reason: String) {
            if (sockets.remove(deviceId, webSocket)) println("socket closed: $deviceId ($reason)")
        }
    }

    private fun app() = settings.getAsJsonObject("app")

    private fun body(request: RecordedRequest) =
        JsonParser.parseString(request.body.readUtf8().ifEmpty { "{}" }).asJsonObject

    private fun file(dir: File, name: String): MockResponse {
        val file = File(dir, name)
        if (!file.isFile) return answer(404)
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun answer(code: Int, json: JsonObject? = null) = MockResponse().setResponseCode(code).apply {
        if (json != null) setHeader("Content-Type", "application/json").setBody(json.toString())
    }
}

/** Arguments: the settings file (default stubs/server.json) and the port (default 8080). */
fun main(args: Array<String>) {
    val stub = StubServer(File(args.getOrElse(0) { "stubs/server.json" })).start(args.getOrElse(1) { "8080" }.toInt())
    println("Stand-in server at ${stub.url()}")
    Thread.currentThread().join()
}
