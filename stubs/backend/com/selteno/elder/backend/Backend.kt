// Stand-in for the app's backend (a server this project does not hold), on this machine only:
// the HTTPS API and pages at serverPath, the member's socket at socketPath, over TLS with the
// localhost certificate the build makes. It issues SMS codes (outbox stands in for the SMS
// gateway), keeps members with their language, position and users, and serves news and FAQ
// from the data files beside it.
package com.selteno.elder.backend

import com.selteno.elder.serverPath
import com.selteno.elder.socketPath
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Backend(keystore: String = System.getProperty("backend.keystore"), private val data: File = File("stubs/backend/data")) {
    class Member(val id: Int, val uno: String, val phone: String, val pwdmd5: String) {
        var online = false
        var lastlogin = ""
        var language = "EN"
        var longitude = ""
        var latitude = ""
        val users = JSONArray()
    }

    /** The last code sent to each phone: what the SMS gateway delivered. */
    val outbox = ConcurrentHashMap<String, String>()
    val members = ConcurrentHashMap<String, Member>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val random = SecureRandom()
    private val socketServerStarted = CountDownLatch(1)

    private val tls = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        init(keys.keyManagers, null, null)
    }
    private val https = HttpsServer.create(InetSocketAddress("localhost", URI(serverPath).port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }
    private val socketServer = object : WebSocketServer(InetSocketAddress("localhost", URI(socketPath.replace("{uno}", "")).port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            sockets[handshake.resourceDescriptor.substringAfterLast('/')] = conn
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            sockets.values.remove(conn)
        }

        override fun onMessage(conn: WebSocket, message: String) {}

        override fun onError(conn: WebSocket?, ex: Exception) {}

        override fun onStart() = socketServerStarted.countDown()
    }.apply {
        isReuseAddr = true
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(tls))
    }

    fun start(): Backend {
        https.start()
        socketServer.start()
        check(socketServerStarted.await(10, TimeUnit.SECONDS)) { "The socket server did not start" }
        return this
    }

    fun stop() {
        https.stop(0)
        socketServer.stop()
    }

    fun isConnected(uno: String) = sockets[uno]?.isOpen == true

    /** Drops the member's socket, as a network change does. */
    fun disconnect(uno: String) = sockets[uno]?.close()

    /** Asks the member's app for its position over the socket. */
    fun requestLocation(uno: String) = sockets[uno]?.send("{\"action\":\"RequestLocation\"}")

    fun addUser(uno: String, nickname: String, phone: String) {
        val users = members.getValue(uno).users
        users.put(JSONObject().put("id", users.length() + 1).put("nickname", nickname).put("phone", phone)
                .put("addtime", Date().toString()).put("lastlogin", "").put("isdel", "0"))
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        if (path[0] == "api" && exchange.requestMethod == "POST") {
            val params = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.contains('=') }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val answer = try {
                JSONObject().put("status", true).apply { api(path.getOrElse(1) { "" }, params, this) }
            } catch (refusal: IllegalArgumentException) {
                JSONObject().put("status", false).put("error", refusal.message)
            }
            send(exchange, 200, "application/json", answer.toString().toByteArray())
            return
        }
        val page = when (path[0]) {
            "news", "faq" -> list("${path[0]}.json").firstOrNull { it.optInt("id").toString() == path.getOrNull(2) }
                    ?.let { html(it.optString("title"), it.optString("content")) }
            "about" -> html("About us", "A help desk that answers members' calls day and night.")
            "tnc" -> html("Terms and conditions", "Calls and positions are used only to help the member.")
            else -> null
        }
        val picture = File(data, "pic/" + path.getOrElse(1) { "" })
        when {
            page != null -> send(exchange, 200, "text/html; charset=utf-8", page.toByteArray())
            path[0] == "pic" && picture.isFile -> send(exchange, 200, "image/png", picture.readBytes())
            else -> send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun api(action: String, params: Map<String, String>, answer: JSONObject) {
        val phone = params["phone"].orEmpty()
        when (action) {
            "smsCode" -> {
                require(phone.isNotEmpty()) { "Phone number required" }
                outbox[phone] = String.format("%06d", random.nextInt(1000000))
                answer.put("msg", "SMS code sent")
            }
            "login" -> {
                require(phone.isNotEmpty() && outbox[phone] == params["code"]) { "Invalid verification code" }
                outbox.remove(phone)
                val member = members.values.firstOrNull { it.phone == phone } ?: (members.size + 1).let { id ->
                    val uno = String.format("E%05d", id)
                    Member(id, uno, phone, md5(uno + UUID.randomUUID())).also { members[uno] = it }
                }
                answer.put("data", JSONObject().put("id", member.id).put("uno", member.uno).put("phone", member.phone)
                        .put("pwdmd5", member.pwdmd5))
            }
            "autoLogin" -> {
                val member = members[params["uno"]]
                require(member != null && member.pwdmd5 == params["md5Pwd"]) { "Please log in again" }
                member.online = true
                member.lastlogin = Date().toString()
                answer.put("data", JSONObject().put("id", member.id).put("uno", member.uno).put("uname", member.phone)
                        .put("phone", member.phone).put("online", "1").put("lastlogin", member.lastlogin)
                        .put("pwdmd5", member.pwdmd5))
            }
            else -> {
                val member = members[params["uno"]]
                requireNotNull(member) { "Unknown member" }
                when (action) {
                    "language" -> {
                        require(params["language"] in listOf("EN", "HK", "CH")) { "Unknown language" }
                        member.language = params.getValue("language")
                    }
                    "setLocation" -> {
                        member.longitude = params["longitude"].orEmpty()
                        member.latitude = params["latitude"].orEmpty()
                    }
                    "newsList" -> answer.put("data", JSONArray(list("news.json").sortedByDescending { it.optInt("id") }))
                    "faqList" -> answer.put("data", JSONArray(list("faq.json")))
                    "userList" -> answer.put("data", member.users)
                    "logout" -> member.online = false
                    else -> throw IllegalArgumentException("Unknown request")
                }
            }
        }
    }

    private fun list(file: String): List<JSONObject> {
        val items = JSONArray(File(data, file).readText())
        return (0 until items.length()).map { i ->
            items.getJSONObject(i).apply {
                if (optString("picture").isNotEmpty()) put("picture", serverPath + "/pic/" + getString("picture"))
            }
        }
    }

    private fun html(title: String, content: String) =
            "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head>" +
                    "<body><h1>$title</h1><p>$content</p></body></html>"

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun md5(text: String) =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}
