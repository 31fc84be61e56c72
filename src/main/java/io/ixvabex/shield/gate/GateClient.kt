/*
 * Keeps one encrypted WebSocket session to a gate endpoint and carries request/reply RPCs and
 * server pushes over it, plus a plain HTTPS call for node lists. ensureConnected decides, under
 * lock, whether to reuse the socket, wait on a handshake already in progress, or drop the socket
 * and reconnect through beginConnectLocked, and it respects a doubling backoff window. rpcOnce
 * seals a JSON envelope, frames it with pack, registers a latch for its sequence number in waiters
 * and blocks. handleBinary opens each incoming frame, stores the reply under the same sequence
 * number and releases that latch. Health is judged from lastRpcOkAt and consecutiveFails, and
 * dropConnectionLocked wakes every blocked caller so that none of them waits out its full timeout.
 */
package io.ixvabex.shield.gate

import io.ixvabex.shield.ShieldConfig
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * ============================================================================
 *  同一时间只允许一条 WebSocket；所有请求走 rpc()。
 *  连接彻底坏了才 drop。
 *  对外 rpc() 失败时自动重建连接并重试一次。
 * ============================================================================
 */
object GateClient {

    /**
     * Receives each decrypted push frame from handleBinary, in registration order; any exception
     * it throws is swallowed.
     */
    interface PushListener {
        fun onPush(payload: JSONObject)
    }

    /**
     * Command codes carried big-endian in bytes 4–5 of every frame, as written by pack and read by
     * handleBinary.
     */
    private const val CMD_RPC = 0x10
    private const val CMD_RPC_OK = 0x11
    private const val CMD_RPC_ERR = 0x12
    internal const val CMD_HS_OK = 0x02
    private const val CMD_PUSH = 0x20
    private const val CMD_PONG = 0xF1

    /**
     * Default wait for one RPC reply; because rpc may retry once, a call can wait about twice this
     * long.
     */
    private const val DEFAULT_RPC_TIMEOUT_MS = 8_000L

    // DEBUG：非空时强指 Gate 地址
    private const val DEBUG_FORCE_GATE_URL = ""

    /**
     * The single active socket: beginConnectLocked sets it before the handshake finishes, and only
     * dropConnectionLocked clears it.
     */
    @Volatile
    internal var ws: WebSocket? = null

    @Volatile
    var token: String? = null

    /**
     * Null while a handshake is pending or after a drop; rpcOnce needs it to seal and handleBinary
     * needs it to open, so frames that arrive without it are discarded.
     */
    @Volatile
    internal var sessionKey: ByteArray? = null

    /**
     * Opened once per connect attempt; ensureConnected callers block on it, and
     * dropConnectionLocked counts it down so they wake early.
     */
    @Volatile
    internal var connectingLatch: CountDownLatch? = null

    /**
     * Shared across reconnects and never reset, so sequence numbers keep increasing from one
     * connection to the next.
     */
    private val seq = AtomicInteger(1)
    /**
     * Maps each sequence number to the latch of an rpcOnce call that is still blocked;
     * handleBinary removes the entry and counts it down when the reply arrives.
     */
    private val waiters = ConcurrentHashMap<Int, CountDownLatch>()
    /**
     * Maps each sequence number to its decoded reply; handleBinary writes it before releasing the
     * waiter, so rpcOnce finds it as soon as await returns.
     */
    private val replies = ConcurrentHashMap<Int, JSONObject>()
    /**
     * Copy-on-write lets handleBinary iterate without the lock while listeners are added or
     * removed.
     */
    private val pushListeners = CopyOnWriteArrayList<PushListener>()

    /**
     * Guards the transitions of ws, sessionKey and connectingLatch; every method ending in Locked
     * assumes this lock is held.
     */
    internal val lock = Any()
    private val rnd = SecureRandom()
    /**
     * A fresh 32 random bytes for each connect attempt; beginConnectLocked derives clientPk from
     * it.
     */
    @Volatile
    private var clientSk: ByteArray? = null
    @Volatile
    internal var clientPk: ByteArray? = null

    // WS 客户端按 pin 缓存复用
    @Volatile
    private var wsHttpClient: OkHttpClient? = null
    /**
     * Cache key of wsHttpClient, made of the hex pin plus a plaintext marker; a request with a
     * different key makes buildWsClient replace the cached client.
     */
    @Volatile
    private var wsHttpPinKey: String? = null
    private val wsClientLock = Any()
    /**
     * REST client cache, using the same keying as the WebSocket cache but guarded by its own lock.
     */
    @Volatile
    private var restHttpClient: OkHttpClient? = null
    @Volatile
    private var restHttpPinKey: String? = null
    private val restHttpLock = Any()

    /**
     * Time of the last successful reply or pong; a drop leaves it untouched, so staleness can
     * still be judged after a reconnect.
     */
    @Volatile
    internal var lastRpcOkAt: Long = 0L
    /**
     * Raised by send failures, timeouts and empty replies, and reset only by a successful rpcOnce;
     * at 2 the session counts as dead.
     */
    @Volatile
    internal var consecutiveFails: Int = 0

    /**
     * For example, in isHealthy a last reply 34 s ago still counts as healthy, while one 35 s ago
     * does not.
     */
    private const val STALE_AFTER_MS = 35_000L

    /**
     * The next delay applied by noteConnectFailure; it doubles from 800 ms up to a 4 s cap.
     */
    @Volatile
    private var failBackoffMs: Long = 800L
    /**
     * ensureConnected refuses to start a new connection before this time.
     */
    @Volatile
    private var nextReconnectAt: Long = 0L

    @JvmStatic
    fun addPushListener(l: PushListener) {
        // addIfAbsent keeps a listener from being registered twice and then called twice for each
        // push.
        pushListeners.addIfAbsent(l)
    }

    @JvmStatic
    fun removePushListener(l: PushListener) {
        pushListeners.remove(l)
    }

    /** 真活：有会话且最近成功收到过回包 */
    fun isHealthy(): Boolean {
        // All conditions must hold; if no reply or pong has ever arrived, lastRpcOkAt is 0 and the
        // check fails even on a freshly opened session.
        if (ws == null || sessionKey == null) return false
        if (consecutiveFails >= 2) return false
        val t = lastRpcOkAt
        if (t <= 0L) return false
        return System.currentTimeMillis() - t < STALE_AFTER_MS
    }

    fun debugState(): String {
        // An age of -1 means no reply or pong has been seen yet.
        val age = if (lastRpcOkAt <= 0L) -1L else System.currentTimeMillis() - lastRpcOkAt
        return "healthy=${isHealthy()} ws=${ws != null} sess=${sessionKey != null} fails=$consecutiveFails lastOkAge=${age}ms waiters=${waiters.size} staleAfter=$STALE_AFTER_MS"
    }

    /**
     * Returns true when the session is healthy or reusable, or when a handshake finishes within
     * timeoutMs with both ws and sessionKey set; inside the backoff window it returns false at
     * once without trying to connect.
     */
    fun ensureConnected(timeoutMs: Long = 15_000L): Boolean {
        if (isHealthy()) return true
        var latchToWait: CountDownLatch? = null
        var needConnect = false
        synchronized(lock) {
            // Checks again under the lock, because another thread may have connected between the
            // fast path and this point.
            if (isHealthy()) return true
            val pending = connectingLatch
            // A latch with count > 0 means a handshake is already running, so this caller joins it
            // instead of opening a second socket.
            if (pending != null && pending.count > 0) {
                latchToWait = pending
            } else {
                if (System.currentTimeMillis() < nextReconnectAt) return false
                // A socket with a session that needsDropLocked still accepts is reused even though
                // isHealthy said false, for example with one failure and no reply yet.
                if (sessionKey != null && ws != null && !needsDropLocked()) return true
                if (needsDropLocked()) dropConnectionLocked("ensureConnected stale/unhealthy")
                needConnect = true
            }
        }
        if (needConnect) {
            // 解析 Endpoint 可能阻塞扫描，放在锁外
            val ep = resolveEndpoint()
            synchronized(lock) {
                if (isHealthy()) return true
                // 等 Endpoint 时别的线程可能已连上：沿用其会话，坏了先 drop 再连
                if (sessionKey != null && ws != null && !needsDropLocked()) return true
                if (needsDropLocked()) dropConnectionLocked("ensureConnected stale/unhealthy")
                val pending = connectingLatch
                // Starts a connection only if no other thread began one while the endpoint was
                // being resolved; otherwise this caller joins that thread's latch.
                latchToWait = if (pending == null || pending.count <= 0) beginConnectLocked(ep) else pending
            }
        }
        val waitOn = latchToWait ?: return isHealthy()
        // The latch also opens when dropConnectionLocked aborts the attempt, so await returning
        // true is not success on its own; the session check that follows decides.
        val ok = waitOn.await(timeoutMs, TimeUnit.MILLISECONDS)
        return ok && sessionKey != null && ws != null
    }

    /**
     * Drops a stale or failing session first, unless a handshake is in progress, then hands over
     * to ensureConnected, which also applies the backoff window.
     */
    fun reconnectIfUnhealthy(timeoutMs: Long = 12_000L): Boolean {
        synchronized(lock) {
            if (isHealthy()) return true
            // 正在握手时不 drop
            if (!isHandshaking() && needsDropLocked()) {
                dropConnectionLocked("pre-connect unhealthy fails=$consecutiveFails")
            }
        }
        return ensureConnected(timeoutMs)
    }

    /**
     * A handshake is in progress when the connect latch is still closed and no session key has
     * been set yet.
     */
    private fun isHandshaking(): Boolean {
        val latch = connectingLatch ?: return false
        return latch.count > 0 && sessionKey == null
    }

    /** 必须持有 lock */
    private fun needsDropLocked(): Boolean {
        // Returns true whenever ws or sessionKey is missing; with both present it drops only after
        // two consecutive failures or when the last success is at least 35 s old. For example, a
        // present session with one failure and lastRpcOkAt 0 gives false, so the socket is kept.
        if (isHandshaking()) return false
        if (isHealthy()) return false
        if (ws != null && sessionKey != null) {
            // drop 时 lastRpcOkAt 不清零，按 fails 判死
            if (consecutiveFails >= 2) return true
            val last = lastRpcOkAt
            return last > 0 && System.currentTimeMillis() - last >= STALE_AFTER_MS
        }
        return true
    }

    /**
     * Tries, in order, the forced debug URL, DomainScanner.current(), a blocking scan, and finally
     * a fixed fallback Endpoint.
     */
    private fun resolveEndpoint(): DomainScanner.Endpoint {
        val forced = DEBUG_FORCE_GATE_URL.trim()
        if (forced.isNotEmpty()) {
            // DEBUG：强指 Gate，跳过扫描
            OgLog.w("DEBUG force gate: $forced (pin ignored=${ShieldConfig.DEBUG_DISABLE_SSL_PIN})")
            return DomainScanner.Endpoint(
                forced,
                null,
                1
            )
        }
        return DomainScanner.current()
            ?: DomainScanner.scanBlocking()
            // 兜底：固定 Gate 地址
            ?: run {
                OgLog.w("scan miss, fallback wss://gate.example/og/gate")
                DomainScanner.Endpoint("wss://gate.example/og/gate", null, 1)
            }
    }

    /** 必须在 synchronized(lock) 内调用 */
    internal fun dropConnectionLocked(reason: String) {
        OgLog.w("gate drop: $reason")
        // Waiters are failed before the socket is cancelled, so every blocked rpcOnce wakes, finds
        // no reply and reports a timeout.
        failAllWaitersLocked()
        try {
            ws?.cancel()
        } catch (_: Exception) {
        }
        ws = null
        sessionKey = null
        // Counting down the connect latch wakes ensureConnected callers, which then see a null
        // session and return false; lastRpcOkAt and consecutiveFails keep their values.
        connectingLatch?.countDown()
        connectingLatch = null
    }

    /** 必须在 synchronized(lock) 内调用 */
    internal fun failAllWaitersLocked() {
        for (l in waiters.values) {
            try {
                l.countDown()
            } catch (_: Exception) {
            }
        }
        // Clearing replies as well discards answers no one waits for any more; a woken rpcOnce
        // then finds no entry and builds the synthetic empty reply.
        waiters.clear()
        replies.clear()
    }

    /** 自加锁 */
    private fun dropConnection(reason: String) {
        synchronized(lock) { dropConnectionLocked(reason) }
    }

    /** 必须在 synchronized(lock) 内调用 */
    private fun beginConnectLocked(ep: DomainScanner.Endpoint): CountDownLatch {
        // Reuses an attempt that is still pending, so concurrent callers share one socket and one
        // latch.
        connectingLatch?.let { if (it.count > 0) return it }
        val sk = ByteArray(32)
        rnd.nextBytes(sk)
        clientSk = sk
        // clientPk is the OgNative.sha256 digest of a fixed UTF-8 prefix followed by the fresh
        // 32-byte secret.
        clientPk = OgNative.sha256("OG-PK|".toByteArray(Charsets.UTF_8) + sk)
        val latch = CountDownLatch(1)
        connectingLatch = latch
        // Clearing sessionKey marks the attempt as a handshake for isHandshaking and
        // needsDropLocked.
        sessionKey = null
        // Plaintext endpoints get no pin, so their cache key becomes "nopin|plain".
        val client = buildWsClient(if (ep.plaintext) null else ep.pinSha256, ep.plaintext)
        ws = client.newWebSocket(
            Request.Builder().url(ep.wss).build(),
            ConnectListener(latch)
        )
        return latch
    }

    internal fun noteConnectFailure() {
        // Backoff trace: after successive failures the window is 800, 1600, 3200 and then 4000 ms
        // each time, until noteConnectSuccess resets it.
        val d = failBackoffMs.coerceIn(800L, 4_000L)
        nextReconnectAt = System.currentTimeMillis() + d
        failBackoffMs = (d * 2).coerceAtMost(4_000L)
    }

    internal fun noteConnectSuccess() {
        failBackoffMs = 800L
        nextReconnectAt = 0L
    }

    private fun buildWsClient(pin: ByteArray?, plaintext: Boolean = false): OkHttpClient {
        // Key example: a TLS endpoint with no pin gives "nopin", and a 32-byte pin gives its 64
        // hex characters.
        val key = (pin?.joinToString("") { "%02x".format(it) } ?: "nopin") +
            (if (plaintext) "|plain" else "")
        synchronized(wsClientLock) {
            val existing = wsHttpClient
            // Only one client is cached; a call with a different key builds a new client and
            // replaces the cached one.
            if (existing != null && wsHttpPinKey == key) return existing
            val b = OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
            applyTls(b, pin, plaintext)
            val c = b.build()
            wsHttpClient = c
            wsHttpPinKey = key
            return c
        }
    }

    /** REST（nodes 等）：不保留空闲连接，按调用设超时 */
    private fun restHttpClient(pin: ByteArray?, timeoutMs: Long, plaintext: Boolean = false): OkHttpClient {
        val key = (pin?.joinToString("") { "%02x".format(it) } ?: "nopin") +
            (if (plaintext) "|plain" else "")
        synchronized(restHttpLock) {
            val existing = restHttpClient
            // Rebuilds the cached client with this call's timeouts; newBuilder shares the
            // connection pool and dispatcher of the cached client, which keeps the timeouts it was
            // created with.
            if (existing != null && restHttpPinKey == key) {
                return existing.newBuilder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build()
            }
            val b = OkHttpClient.Builder()
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .retryOnConnectionFailure(true)
                .followRedirects(false)
                .pingInterval(0, TimeUnit.SECONDS)
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            applyTls(b, pin, plaintext)
            val c = b.build()
            restHttpClient = c
            restHttpPinKey = key
            return c
        }
    }

    private fun applyTls(b: OkHttpClient.Builder, pin: ByteArray?, plaintext: Boolean = false) {
        if (plaintext) {
            OgLog.w("plaintext endpoint, TLS check skipped")
            return
        }
        // Debug path: installs TrustAllManager and a hostname verifier that returns true for every
        // host; if setup fails, the error is logged and the builder keeps its defaults.
        if (ShieldConfig.DEBUG_DISABLE_SSL_PIN) {
            OgLog.w("SSL pin DISABLED (debug)")
            try {
                val tm = TrustAllManager()
                val ssl = SSLContext.getInstance("TLS")
                ssl.init(null, arrayOf<TrustManager>(tm), SecureRandom())
                b.sslSocketFactory(ssl.socketFactory, tm)
                b.hostnameVerifier { _, _ -> true }
            } catch (e: Exception) { OgLog.w("trust-all setup: ${e.message}") }
            return
        }
        // Pinning applies only to a 32-byte pin; a null pin or one of any other size leaves
        // OkHttp's default certificate checks in place.
        if (pin == null || pin.size != 32) return
        try {
            val tm = PinTrustManager(pin)
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(null, arrayOf<TrustManager>(tm), SecureRandom())
            b.sslSocketFactory(ssl.socketFactory, tm)
            // The hostname verifier always passes here, so PinTrustManager alone decides whether
            // the certificate is accepted.
            b.hostnameVerifier { _, _ -> true }
        } catch (e: Exception) { OgLog.w("pin setup: ${e.message}") }
    }

    /**
     * 对外统一入口：失败时自动重连一次再执行。
     */
    fun rpc(op: String, payload: JSONObject = JSONObject(), timeoutMs: Long = DEFAULT_RPC_TIMEOUT_MS, dropOnTimeout: Boolean = true): JSONObject {
        // Retries once, and only for rpcOnce's offline, no-session, send-failure and timeout
        // messages; dropOnTimeout = false turns the retry off, and an exception from the retry is
        // thrown as is.
        return try {
            rpcOnce(op, payload, timeoutMs, dropOnTimeout)
        } catch (e: Exception) {
            val msg = e.message ?: ""
            val retryable = msg.contains("timeout") ||
                msg.contains("gate offline") ||
                msg.contains("ws null") ||
                msg.contains("no session")
            if (retryable && dropOnTimeout) {
                OgLog.w("RPC retry after ${e.message} op=$op")
                // ensureConnected waits here for its default 15 s, so a retried call can take
                // timeoutMs + 15 s + timeoutMs.
                if (!ensureConnected()) throw e
                rpcOnce(op, payload, timeoutMs, dropOnTimeout)
            } else {
                throw e
            }
        }
    }

    private fun rpcOnce(op: String, p: JSONObject, timeoutMs: Long, dropOnTimeout: Boolean): JSONObject {
        if (!ensureConnected()) throw IllegalStateException("gate offline")
        // The token is fetched lazily and then kept; an empty result from Utils.getToken leaves
        // token null, so the next call tries again.
        if (token.isNullOrEmpty()) Utils.getToken().takeIf { it.isNotEmpty() }?.let { token = it }
        val sk = sessionKey ?: throw IllegalStateException("no session")
        val s = seq.getAndIncrement()
        // The device ID is written into the caller's own JSONObject, not into a copy.
        if (!p.has("did") || p.optString("did").isBlank()) {
            Utils.getDeviceID().takeIf { it.isNotEmpty() }?.let { p.put("did", it) }
        }
        // The envelope holds the op name, the caller's params, Unix seconds, and tk only when a
        // token exists.
        val payload = JSONObject()
            .put("op", op)
            .put("p", p)
            .put("t", System.currentTimeMillis() / 1000)
        token?.let { payload.put("tk", it) }
        val start = System.currentTimeMillis()
        OgLog.d("RPC >> op=$op seq=$s p=$p tk=${maskToken(token)} ${debugState()}")

        // The serialized envelope goes to OgNative.seal together with the session key and a fresh
        // 12-byte nonce; a null result throws "seal fail", which rpc does not retry.
        val aad = payload.toString().toByteArray(Charsets.UTF_8)
        val nonce = ByteArray(12).also { rnd.nextBytes(it) }
        val ct = OgNative.seal(sk, nonce, aad) ?: throw IllegalStateException("seal fail")
        val frame = pack(CMD_RPC, s, nonce, ct)
        val latch = CountDownLatch(1)
        // The waiter is registered before sending, so a reply that arrives immediately still finds
        // its latch.
        waiters[s] = latch
        val sent = ws?.send(frame.toByteString()) ?: false
        OgLog.d("RPC send op=$op seq=$s ok=$sent frame=${frame.size}B waiters=${waiters.size}")
        // Both branches below throw "ws null", which rpc treats as retryable, and the failed send
        // counts toward consecutiveFails.
        if (!sent) {
            waiters.remove(s)
            consecutiveFails++
            // 仅 ws 已为 null 或连续失败时才整连重建
            if (ws != null && consecutiveFails < 2) {
                OgLog.w("ws send false op=$op keep socket fails=$consecutiveFails")
            } else {
                dropConnection("ws send false op=$op")
            }
            throw IllegalStateException("ws null")
        }
        // A timeout counts as a failure; dropping the connection on timeout also fails every other
        // pending call through failAllWaitersLocked.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            waiters.remove(s)
            consecutiveFails++
            val waited = System.currentTimeMillis() - start
            OgLog.w("RPC !! timeout op=$op seq=$s waited=${waited}ms drop=$dropOnTimeout ${debugState()}")
            // dropOnTimeout=false 时保留连接
            if (dropOnTimeout) dropConnection("rpc timeout $op")
            throw IllegalStateException("rpc timeout $op")
        }
        // No stored reply means failAllWaitersLocked released the latch, not handleBinary; the
        // synthetic ec 5000 / em "empty" object marks this case, and the check below treats it as
        // a timeout.
        val reply = replies.remove(s)
            ?: JSONObject().put("ec", 5000).put("em", "empty")
        if (reply.optString("em") == "empty" && reply.optInt("ec", -1) == 5000 && !reply.has("d")) {
            consecutiveFails++
            if (dropOnTimeout) dropConnection("rpc timeout $op")
            throw IllegalStateException("rpc timeout $op")
        }
        // Any real reply counts as success here, including one sent with CMD_RPC_ERR; callers
        // inspect its fields.
        consecutiveFails = 0
        lastRpcOkAt = System.currentTimeMillis()
        val ms = System.currentTimeMillis() - start
        OgLog.d("RPC << op=$op seq=$s ${ms}ms ${clipLog(reply.toString())}")
        return reply
    }

    fun nodesHttpBody(country: String): JSONObject {
        // tk falls back to Utils.getToken() only when token is null, and it is left out when the
        // chosen value is empty.
        val body = JSONObject()
            .put("ct", country)
            .put("did", Utils.getDeviceID())
            .put("t", System.currentTimeMillis() / 1000)
        val tk = token ?: Utils.getToken()
        if (tk.isNotEmpty()) body.put("tk", tk)
        return body
    }

    /**
     * 控制面 REST：POST /og/app/nodes。
     */
    fun fetchNodesHttp(country: String, timeoutMs: Long = 8_000L): JSONObject {
        // The current endpoint's pin is used only when an endpoint is known and is not plaintext;
        // with no endpoint the request uses the default TLS checks.
        val url = nodesHttpUrl()
        val ep = DomainScanner.current()
        val plain = ep?.plaintext == true
        val client = restHttpClient(if (plain || ep == null) null else ep.pinSha256, timeoutMs, plain)
        val body = nodesHttpBody(country)
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .header("Connection", "close")
            .build()
        NodeFetchDiag.log("OKHTTP >> $url timeout=${timeoutMs}ms ${debugState()}")
        NodeFetchDiag.resolveHost(url)
        val t0 = System.currentTimeMillis()
        try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                NodeFetchDiag.log(
                    "OKHTTP << code=${resp.code} bytes=${text.length} total=${System.currentTimeMillis() - t0}ms ${clipLog(text, 400)}",
                )
                if (!resp.isSuccessful) throw IllegalStateException("http nodes ${resp.code}")
                return JSONObject(text)
            }
        } catch (e: Exception) {
            // Every failure is logged together with its cause and rethrown unchanged.
            NodeFetchDiag.log(
                "OKHTTP FAIL ${e.javaClass.name}: ${e.message} cause=${e.cause?.javaClass?.name}:${e.cause?.message} total=${System.currentTimeMillis() - t0}ms",
            )
            throw e
        }
    }

    fun nodesHttpUrl(): String {
        // Example: a wss URL ending in /og/gate becomes https on the same host with the path
        // /og/app/nodes; a ws URL becomes http in the same way.
        val wss = DomainScanner.current()?.wss
            ?: "wss://gate.example/og/gate"
        return wss
            .replace("wss://", "https://")
            .replace("ws://", "http://")
            .substringBefore("/og/gate")
            .substringBefore("/og/")
            .plus("/og/app/nodes")
    }

    private fun maskToken(tk: String?): String {
        if (tk.isNullOrEmpty()) return "-"
        // A 10-character token is logged as its first four characters, an ellipsis and its last
        // four; tokens of eight characters or fewer are hidden entirely.
        if (tk.length <= 8) return "***"
        return "${tk.take(4)}…${tk.takeLast(4)}"
    }

    private fun clipLog(s: String, max: Int = 4000): String {
        // Example: a 4100-character string with max 4000 keeps the first 4000 characters and
        // appends …(+100).
        if (s.length <= max) return s
        return s.take(max) + "…(+${s.length - max})"
    }

    internal fun handleBinary(data: ByteArray) {
        // Layout as built by pack: bytes 0–2 are the magic, byte 3 is not checked, 4–5 hold the
        // command, 6–9 the sequence number, 10–21 the nonce, and the rest is ciphertext; shorter
        // frames or a wrong magic are ignored.
        if (data.size < 22 || data[0] != 'O'.code.toByte()) return
        if (data[1] != 'G'.code.toByte() || data[2] != '1'.code.toByte()) return
        val cmd = ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
        val s = ByteBuffer.wrap(data, 6, 4).order(ByteOrder.BIG_ENDIAN).int
        val nonce = data.copyOfRange(10, 22)
        val ct = data.copyOfRange(22, data.size)
        // CMD_RPC and both reply codes release the waiter with the same sequence number; CMD_HS_OK
        // is opened but not delivered to any waiter.
        if (cmd == CMD_HS_OK || cmd == CMD_RPC || cmd == CMD_RPC_OK || cmd == CMD_RPC_ERR) {
            val sk = sessionKey ?: return
            // Frames that arrive without a session, or that OgNative.open rejects, are dropped
            // silently, so the waiting rpcOnce times out.
            val pt = OgNative.open(sk, nonce, ct) ?: return
            val o = JSONObject(String(pt, Charsets.UTF_8))
            if (cmd != CMD_HS_OK) {
                replies[s] = o
                waiters.remove(s)?.countDown()
            }
        } else if (cmd == CMD_PUSH) {
            val sk = sessionKey ?: return
            val pt = OgNative.open(sk, nonce, ct) ?: return
            try {
                val o = JSONObject(String(pt, Charsets.UTF_8))
                // Push bodies are logged only when the debug pin switch is on.
                if (ShieldConfig.DEBUG_DISABLE_SSL_PIN) {
                    OgLog.d("PUSH << ${clipLog(o.toString())}")
                }
                for (l in pushListeners) {
                    // A listener that throws is ignored, so the remaining listeners still receive
                    // the push.
                    try { l.onPush(o) } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                OgLog.e("push decode", e)
            }
        } else if (cmd == CMD_PONG) {
            // A pong refreshes lastRpcOkAt and keeps isHealthy true between RPCs, but it does not
            // reset consecutiveFails.
            lastRpcOkAt = System.currentTimeMillis()
        }
    }

    internal fun pack(cmd: Int, seq: Int, nonce: ByteArray, ct: ByteArray): ByteArray {
        // Writes the 22-byte header that handleBinary reads, with version byte 1; the nonce must
        // be exactly 12 bytes or the ciphertext offset shifts. Example: CMD_RPC is written as
        // bytes 00 10 at offsets 4–5.
        val out = ByteBuffer.allocate(22 + ct.size).order(ByteOrder.BIG_ENDIAN)
        out.put('O'.code.toByte()).put('G'.code.toByte()).put('1'.code.toByte())
        out.put(1).putShort(cmd.toShort()).putInt(seq)
        out.put(nonce).put(ct)
        return out.array()
    }

    /**
     * Builds the params by applying the receiver lambda to a fresh JSONObject, then calls rpc with
     * the default timeout and retry enabled.
     */
    fun invoke(op: String, block: JSONObject.() -> Unit = {}): JSONObject {
        val p = JSONObject()
        p.block()
        return rpc(op, p, DEFAULT_RPC_TIMEOUT_MS, true)
    }

    /**
     * Fixed-arity overloads that always pass dropOnTimeout = true, so these calls drop the
     * connection on timeout and may retry once.
     */
    fun rpc(op: String): JSONObject = rpc(op, JSONObject(), DEFAULT_RPC_TIMEOUT_MS, true)

    fun rpc(op: String, payload: JSONObject): JSONObject = rpc(op, payload, DEFAULT_RPC_TIMEOUT_MS, true)

    fun rpc(op: String, payload: JSONObject, timeoutMs: Long): JSONObject =
        rpc(op, payload, timeoutMs, true)
}
