package expo.modules.pushservice

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Klient WebSocket serwera: logowanie przez /web/session/authenticate (ciasteczko
 * sesji), subskrypcja /websocket z ostatnio przetworzonym id, ping co 60 s
 * i reconnect z backoffem.
 *
 * Stan, socket i generacja połączenia zmieniane są na jednym wątku zleceń [executor].
 * Callbacki HTTP/WebSocket nie robią logiki: przekazują wynik na [executor],
 * a zdarzenia starych połączeń odrzuca porównanie [generation].
 */
class PushClient(
    private val config: PushConfig,
    private val lastIds: LastIdStore,
    private val listener: PushClientListener,
    private val http: OkHttpClient = defaultHttpClient(),
    private val backoff: Backoff = Backoff(),
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    companion object {
        /** Ping WebSocketa co 60 s. */
        const val PING_INTERVAL_MS = 60_000L

        /** Po minionym okresie stabilnej pracy licznik backoffu jest zerowany. */
        const val STABLE_RESET_MS = 30_000L

        /** Obrona przed pętlą: nie więcej logowań niż raz na 30 s. */
        const val MIN_RELOGIN_INTERVAL_MS = 30_000L

        private val JSON = "application/json".toMediaType()

        fun defaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()

        /**
         * Nagłówek Origin dla otwarcia WebSocketa: schemat, host (IPv6 w nawiasach)
         * i port, jeśli nie jest domyślny dla schematu.
         */
        fun originOf(url: HttpUrl): String {
            val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
            val host = if (url.host.contains(':')) "[${url.host}]" else url.host
            return "${url.scheme}://$host$port"
        }
    }

    /**
     * Ciasteczka w pamięci: nowe ciasteczko zastępuje dotychczasowe o tej samej nazwie.
     */
    private val jar = object : CookieJar {
        private var cookies: List<Cookie> = emptyList()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val fresh = cookies.map { it.name }.toSet()
            this.cookies = this.cookies.filterNot { it.name in fresh } + cookies
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies

        @Synchronized
        fun clear() {
            cookies = emptyList()
        }

        @Synchronized
        fun hasSession(): Boolean = cookies.any { it.name == "session_id" }
    }

    private val client: OkHttpClient = http.newBuilder().cookieJar(jar)
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .build()

    // Adres bez otaczających białych znaków i końcowego '/' — jeden łańcuch do sklejania ścieżek.
    private val baseString: String = config.baseUrl.trim().trimEnd('/')
    private val base: HttpUrl? = baseString.toHttpUrlOrNull()
    private val processor = FrameProcessor(lastIds)

    @Volatile private var started = false
    @Volatile private var networkAvailable = true
    private var loggedInAt = 0L
    private var generation = 0

    private var socket: WebSocket? = null
    private var pending: ScheduledFuture<*>? = null
    private var connectedAt = 0L

    // --- api publiczne (bezpieczne z dowolnego wątku) ---

    fun start(networkAvailable: Boolean = true) {
        this.networkAvailable = networkAvailable
        started = true
        submit {
            if (networkAvailable) connect() else setState(PushState.OFFLINE)
        }
    }

    /** Idempotentne zatrzymanie: zamyka socket, CZYŚCI ciasteczka, zamyka pulę. */
    fun stop() {
        started = false
        submit {
            generation++
            pending?.cancel(false)
            socket?.close(CloseCodes.CLEAN, null)
            socket = null
            jar.clear()
            setState(PushState.STOPPED)
        }
        executor.shutdown()
    }

    fun onNetworkAvailable() {
        if (networkAvailable) return
        networkAvailable = true
        submit {
            if (!started) return@submit
            if (socket == null) {
                pending?.cancel(false)
                connect()
            }
        }
    }

    fun onNetworkLost() {
        if (!networkAvailable) return
        networkAvailable = false
        submit {
            if (!started) return@submit
            generation++
            pending?.cancel(false)
            socket?.cancel()
            socket = null
            setState(PushState.OFFLINE)
        }
    }

    // --- wewnętrzne, wyłącznie na executorze ---

    private fun submit(block: () -> Unit) {
        try {
            executor.execute {
                try {
                    block()
                } catch (e: Exception) {
                    log("PushClient: ${e::class.java.simpleName}")
                }
            }
        } catch (_: RejectedExecutionException) {
            // Wyścig ze stop(): zadanie bezprzedmiotowe, executor już zamknięty.
        }
    }

    private fun schedule(delayMs: Long, block: () -> Unit) {
        pending?.cancel(false)
        pending = try {
            executor.schedule(
                {
                    try {
                        block()
                    } catch (e: Exception) {
                        log("PushClient: ${e::class.java.simpleName}")
                    }
                },
                delayMs,
                TimeUnit.MILLISECONDS,
            )
        } catch (_: RejectedExecutionException) {
            null
        }
    }

    private fun setState(state: PushState, detail: String? = null) {
        listener.onState(state, detail)
    }

    private fun backoffThenConnect(detail: String?) {
        val delay = backoff.nextDelayMs()
        log("PushClient: reconnect za ${delay}")
        setState(PushState.ERROR, detail)
        schedule(delay) { connect() }
    }

    private fun connect() {
        if (!started || !networkAvailable) return
        if (base == null) {
            setState(PushState.ERROR, "Nieprawidłowy adres serwera")
            return
        }
        setState(PushState.CONNECTING)
        if (!jar.hasSession()) {
            when (val result = login()) {
                is LoginResult.OK -> Unit
                is LoginResult.REJECTED -> {
                    // Odrzucenie poświadczeń nie jest błędem przejściowym — stan
                    // końcowy, bez ponownych prób. Powód celowo pusty.
                    setState(PushState.AUTH_FAILED, "")
                    return
                }
                is LoginResult.FAILED -> {
                    backoffThenConnect(result.detail)
                    return
                }
            }
        }
        openSocket()
    }

    /** Wynik próby zalogowania. */
    sealed class LoginResult {
        object OK : LoginResult()

        /** Poświadczenia odrzucone — awaria konfiguracji, nie sieci. */
        object REJECTED : LoginResult()

        /** Logowanie nie powiodło się (sieć, HTTP albo odpowiedź serwera). */
        data class FAILED(val detail: String) : LoginResult()
    }

    /** POST /web/session/authenticate, nie częściej niż co [MIN_RELOGIN_INTERVAL_MS]. */
    private fun login(): LoginResult {
        if (now() - loggedInAt < MIN_RELOGIN_INTERVAL_MS) {
            return LoginResult.FAILED("Sesja odrzucana zaraz po zalogowaniu")
        }
        loggedInAt = now()
        jar.clear()

        val body = JSONObject()
            .put("jsonrpc", "2.0")
            .put("method", "call")
            .put(
                "params",
                JSONObject()
                    .put("db", config.db)
                    .put("login", config.username)
                    .put("password", config.password),
            )

        val request = Request.Builder()
            .url("$baseString/web/session/authenticate")
            .post(body.toString().toRequestBody(JSON))
            .build()

        // Odrzucenie poświadczeń = serwer DOTARŁ I ODPOWIEDZIAŁ, ale nie uwierzytelnił.
        // Wszystko inne (sieć, HTTP, parsowanie) oznacza, że sprawdzenia w ogóle nie
        // przeprowadzono. Właśnie ta różnica decyduje między błędem przejściowym
        // a terminalnym stanem AUTH_FAILED — dlatego trzeba ją zachować aż do call site.
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return LoginResult.FAILED("HTTP ${response.code}")
                }
                val json = JSONObject(response.body?.string() ?: return LoginResult.FAILED("Pusta odpowiedź"))
                if (json.has("error") || (json.optJSONObject("result")?.opt("uid") as? Number)?.toLong().let { it == null || it <= 0L }) {
                    return LoginResult.REJECTED
                }
                // Udane logowanie musi zostawić ciasteczko sesji.
                return if (jar.hasSession()) LoginResult.OK
                else LoginResult.FAILED("Brak ciasteczka sesji")
            }
        } catch (e: IOException) {
            LoginResult.FAILED("Błąd sieci (${e::class.java.simpleName})")
        } catch (e: JSONException) {
            LoginResult.FAILED("Nieprawidłowa odpowiedź serwera")
        }
    }

    private fun openSocket() {
        val base = base ?: return
        val gen = ++generation
        val request = Request.Builder()
            .url("$baseString/websocket")
            .header("Origin", originOf(base))
            .build()

        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    submit {
                        if (gen != generation) return@submit
                        connectedAt = now()
                        // Subskrypcja z ostatnio przetworzonym id.
                        webSocket.send(
                            JSONObject()
                                .put("event_name", "subscribe")
                                .put("data", JSONObject().put("channels", JSONArray()).put("last", lastIds.get()))
                                .toString(),
                        )
                        listener.onActivity()
                        setState(PushState.CONNECTED)
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (gen != generation) return
                    try {
                        processor.process(text, listener::onEvent)
                    } catch (e: Exception) {
                        log("PushClient: błąd obsługi ramki (${e::class.java.simpleName})")
                    }
                    listener.onActivity()
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    submit { handleClosed(gen, code) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    submit {
                        // Z odpowiedzią HTTP pokazujemy jej kod, bez niej — klasę wyjątku.
                        val detail = if (response != null) "HTTP ${response.code}"
                        else "Błąd sieci (${t::class.java.simpleName})"
                        handleClosed(gen, 0, detail)
                    }
                }
            },
        )
    }

    private fun handleClosed(gen: Int, code: Int, failure: String? = null) {
        if (gen != generation || !started) return // stare połączenie albo klient zatrzymany
        socket = null
        val connectedFor = if (connectedAt > 0) now() - connectedAt else 0L
        connectedAt = 0L
        // Dość długie połączenie zeruje backoff.
        if (connectedFor >= STABLE_RESET_MS) backoff.reset()

        if (!networkAvailable) {
            setState(PushState.OFFLINE)
            return
        }
        when (CloseCodes.actionFor(code, connectedFor)) {
            CloseAction.RECONNECT_NOW -> {
                setState(PushState.CONNECTING)
                connect()
            }
            CloseAction.REAUTH -> {
                jar.clear()
                connect()
            }
            CloseAction.BACKOFF -> backoffThenConnect(failure ?: "Połączenie zamknięte (kod $code)")
        }
    }
}
