/*
 * Stand-in for the company server, which can't be had here: a small working replacement on OkHttp's
 * mockwebserver. It checks db/login/password at /web/session/authenticate (JSON-RPC 2.0), hands out
 * a session_id cookie, and at /websocket (only with a valid session) answers a subscription with
 * the frames after its last id, pushes frames added later, and closes sockets with a given code.
 */
package expo.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class PushServer(private val log: (String) -> Unit = ::println) {
  private val server = MockWebServer()
  private val accounts = ConcurrentHashMap<List<String>, Int>()
  private val sessions = ConcurrentHashMap<String, Int>()
  private val frames = CopyOnWriteArrayList<JSONObject>()
  private val subscribed = CopyOnWriteArrayList<WebSocket>()

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
        "/web/session/authenticate" -> authenticate(request)
        "/websocket" -> websocket(request)
        else -> MockResponse().setResponseCode(404)
      }
    }
  }

  val url: String get() = server.url("/").toString()

  fun start(port: Int = 0) = server.start(port)

  fun shutdown() = server.shutdown()

  fun addAccount(db: String, login: String, password: String) {
    accounts[listOf(db, login, password)] = accounts.size + 1
  }

  /** Adds a frame with the next id and sends it to every subscribed socket; returns its id. */
  @Synchronized
  fun push(type: String, payload: JSONObject): Long {
    val id = (frames.maxOfOrNull { it.getLong("id") } ?: 0L) + 1
    val frame = JSONObject().put("id", id).put("message", JSONObject().put("type", type).put("payload", payload))
    frames.add(frame)
    subscribed.forEach { it.send(JSONArray().put(frame).toString()) }
    log("frame $id $type sent to ${subscribed.size} socket(s)")
    return id
  }

  /** Closes every open socket with [code]. */
  fun close(code: Int) {
    log("closing ${subscribed.size} socket(s) with code $code")
    subscribed.forEach { it.close(code, null) }
  }

  /** Forgets every session; open sockets are closed with 4001. */
  fun expireSessions() {
    sessions.clear()
    close(4001)
  }

  private fun authenticate(request: RecordedRequest): MockResponse {
    val body = JSONObject(request.body.readUtf8())
    val params = body.optJSONObject("params")
    val login = params?.let { listOf(it.optString("db"), it.optString("login"), it.optString("password")) }
    val uid = if (body.optString("jsonrpc") == "2.0") login?.let { accounts[it] } else null
    val answer = JSONObject().put("jsonrpc", "2.0").put("id", body.opt("id"))
    if (uid == null) {
      log("login refused: ${params?.optString("login")}@${params?.optString("db")}")
      return MockResponse().setBody(answer.put("error", JSONObject().put("code", 200).put("message", "Access Denied")).toString())
    }
    val session = ByteArray(20).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    sessions[session] = uid
    log("login ${login!![1]}@${login[0]}: uid $uid")
    return MockResponse()
      .addHeader("Set-Cookie", "session_id=$session; Path=/; HttpOnly")
      .setBody(answer.put("result", JSONObject().put("uid", uid)).toString())
  }

  private fun websocket(request: RecordedRequest): MockResponse {
    val session = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
      .firstOrNull { it.startsWith("session_id=") }?.substringAfter('=')
    if (session == null || !sessions.containsKey(session)) {
      log("websocket refused: no valid session")
      return MockResponse().setResponseCode(401)
    }
    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) = log("websocket opened")

      override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JSONObject(text)
        if (message.optString("event_name") != "subscribe") return
        val last = message.getJSONObject("data").optLong("last")
        synchronized(this@PushServer) {
          val missed = frames.filter { it.getLong("id") > last }
          if (missed.isNotEmpty()) webSocket.send(JSONArray(missed).toString())
          subscribed.add(webSocket)
          log("subscribe last=$last: sent ${missed.size} frame(s)")
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        subscribed.remove(webSocket)
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        subscribed.remove(webSocket)
      }
    })
  }
}

/**
 * `PushServerKt <port> <db:login:password,...>`, then commands on standard input, a line each:
 * `frame <type> <payload JSON>`, `close <code>`, `expire`.
 */
fun main(args: Array<String>) {
  val server = PushServer()
  args.getOrElse(1) { "" }.split(',').filter { it.isNotBlank() }.forEach {
    val (db, login, password) = it.split(':', limit = 3)
    server.addAccount(db, login, password)
  }
  server.start(args.getOrElse(0) { "8069" }.toInt())
  println("server at ${server.url}")
  generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
    val words = line.split(' ', limit = 3)
    try {
      when (words[0]) {
        "frame" -> server.push(words[1], JSONObject(words.getOrElse(2) { "{}" }))
        "close" -> server.close(words[1].toInt())
        "expire" -> server.expireSessions()
        else -> println("unknown command: $line")
      }
    } catch (e: Exception) {
      println("bad command: $line (${e.message})")
    }
  }
  // Standard input ended: keep serving until stopped.
  Thread.currentThread().join()
}
