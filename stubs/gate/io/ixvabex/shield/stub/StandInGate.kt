/*
 * A client's hello frame fixes its link's key as SHA-256 over a fixed prefix, the hello body and
 * the nonce. Each later RPC frame is opened with that key, its JSON is run through handle, and the
 * reply is sealed back under the same seq with a fresh random nonce, sent as OK or ERR by its ec.
 * Frames that are short, lack the magic, arrive before the hello or fail to open get no reply, as
 * does anything sent on a link with no key. handle, signIn, setOrderStatus and the /pay/ lookup
 * all lock the gate, so the shared maps change one call at a time.
 */
package io.ixvabex.shield.stub

import io.ixvabex.shield.gate.OgNative
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's gate, whose backend can't be had here: one MockWebServer on 127.0.0.1 that
 * speaks the app's frames ('O','G','1', version 1, cmd, seq, nonce, AES-GCM body) and handshake over
 * WebSocket at /og/gate, runs the ops below on its own state, and answers POST /og/app/nodes from
 * its node table. Billing and sign-in are plain stand-ins: an order stays unpaid until its starter
 * sets a status, and a device is signed in only by signIn().
 */
class StandInGate : Dispatcher() {
    private val server = MockWebServer()
    private val rnd = SecureRandom()
    private val links = CopyOnWriteArrayList<Link>()
    private val tokens = HashMap<String, String>()
    private val orders = HashMap<String, Int>()
    private val nextClaim = HashMap<String, Long>()
    private var claims = 0

    /** What the starter sets: pay switches in the gate's order, tables, trial and update terms. */
    val paySwitches = LinkedHashMap<String, Boolean>()
    val items = mutableListOf("月卡", "季卡", "年卡")
    var nodes = listOf<JSONObject>()
    var trialHours = 24
    var trialMinutes = 60
    var cooldownSeconds = 24 * 3600L
    var update = JSONObject()

    /** Test controls: forge a bit of each reply after sealing, or hold every RPC until the latch opens. */
    @Volatile
    var forgeReplies = false
    @Volatile
    var hold: CountDownLatch? = null

    /** The ops asked so far, in order. */
    val opsSeen = CopyOnWriteArrayList<String>()

    /** Count of WebSocket links opened so far. */
    @Volatile
    var linksOpened = 0
        private set

    private var scheme = "ws"
    val url: String get() = "$scheme://127.0.0.1:${server.port}/og/gate"

    fun start(tls: SSLSocketFactory? = null): StandInGate {
        if (tls != null) {
            server.useHttps(tls, false)
            scheme = "wss"
        }
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    /** The sign-in stand-in: the device's next profile answers logged with this token. */
    @Synchronized
    fun signIn(deviceId: String): String = UUID.randomUUID().toString().also { tokens[it] = deviceId }

    @Synchronized
    fun setOrderStatus(orderNumber: String, status: Int) {
        orders[orderNumber] = status
    }

    fun dropLinks() = links.forEach { it.ws.close(1001, "dropped") }

    fun push(payload: JSONObject) = links.forEach { it.send(CMD_PUSH, 0, payload) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        return when {
            path == "/og/gate" -> MockResponse().withWebSocketUpgrade(Link())
            path == "/og/app/nodes" && request.method == "POST" -> {
                val ct = JSONObject(request.body.readUtf8()).optString("ct")
                MockResponse().setBody(JSONObject().put("ct", ct).put("nodes", JSONArray(nodes.filter { it.optString("ct") == ct })).toString())
            }
            path.startsWith("/pay/") -> synchronized(this) {
                val no = path.removePrefix("/pay/")
                orders[no]?.let { MockResponse().setBody("order $no status $it") } ?: MockResponse().setResponseCode(404)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    @Synchronized
    private fun handle(req: JSONObject): JSONObject {
        val p = req.optJSONObject("p") ?: JSONObject()
        val did = p.optString("did")
        val tk = req.optString("tk")
        val now = System.currentTimeMillis() / 1000
        opsSeen += req.optString("op")
        return when (req.optString("op")) {
            "boot" -> ok(JSONObject().put("cfg", JSONObject().put("pay", switches())))
            "pay.switches" -> ok(JSONObject().put("pay", switches()).put("gates", JSONArray().put(JSONObject().put("wss", url))))
            "profile" -> when {
                tk.isNotEmpty() && tk !in tokens -> err(401, "auth fail")
                did in tokens.values -> ok(JSONObject().put("logged", true).put("token", tokens.entries.first { it.value == did }.key))
                else -> ok(JSONObject().put("logged", false))
            }
            "update" -> ok(JSONObject().put("upd", update))
            "pay.order" -> {
                val item = p.optInt("item", -1)
                when {
                    paySwitches[p.optString("ch")] != true -> err(2, "该支付通道已关闭")
                    item !in items.indices -> err(3, "商品不存在")
                    else -> {
                        val no = "OG%08d".format(orders.size + 1)
                        orders[no] = 0
                        ok(JSONObject().put("order_number", no).put("item", items[item]).put("pay_url", "http://127.0.0.1:${server.port}/pay/$no"))
                    }
                }
            }
            "pay.result" -> {
                val no = p.optString("order_number")
                orders[no]?.let { ok(JSONObject().put("order_number", no).put("order_status", it)) } ?: err(4, "订单不存在")
            }
            "trial.info" -> ok(trialInfo(did, now))
            "trial.claim" -> if ((nextClaim[did] ?: 0) > now) err(5, "领取冷却中") else {
                claims++
                nextClaim[did] = now + cooldownSeconds
                ok(trialInfo(did, now).put("win", if (trialMinutes > 0) 1 else 0).put("minutes", trialMinutes))
            }
            else -> err(404, "unknown op")
        }
    }

    private fun switches() = JSONObject().also { o -> paySwitches.forEach { (k, v) -> o.put(k, v) } }

    private fun trialInfo(did: String, now: Long): JSONObject {
        val next = nextClaim[did] ?: 0
        return JSONObject().put("people", claims).put("hours", trialHours).put("claimed", if (next > now) 1 else 0).put("next", next)
    }

    private fun ok(d: JSONObject) = JSONObject().put("ec", 0).put("em", "ok").put("d", d)

    private fun err(ec: Int, em: String) = JSONObject().put("ec", ec).put("em", em)

    private inner class Link : WebSocketListener() {
        lateinit var ws: WebSocket
        @Volatile
        var key: ByteArray? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            linksOpened++
            links += this
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val f = bytes.toByteArray()
            if (f.size < 22 || String(f, 0, 3) != "OG1") return
            val cmd = ((f[4].toInt() and 0xFF) shl 8) or (f[5].toInt() and 0xFF)
            val seq = ByteBuffer.wrap(f, 6, 4).int
            val nonce = f.copyOfRange(10, 22)
            val body = f.copyOfRange(22, f.size)
            if (cmd == CMD_HELLO) {
                key = OgNative.sha256("OG-SK|".toByteArray() + body + nonce)
                send(CMD_HS_OK, 0, JSONObject().put("hs", "ok"))
            } else if (cmd == CMD_RPC) {
                val plain = OgNative.open(key ?: return, nonce, body) ?: return
                hold?.await(10, TimeUnit.SECONDS)
                val reply = handle(JSONObject(String(plain)))
                send(if (reply.optInt("ec") == 0) CMD_RPC_OK else CMD_RPC_ERR, seq, reply)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            links -= this
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            links -= this
        }

        fun send(cmd: Int, seq: Int, o: JSONObject) {
            val k = key ?: return
            val nonce = ByteArray(12).also { rnd.nextBytes(it) }
            val text = o.toString()
            val ct = OgNative.seal(k, nonce, text.toByteArray())!!
            // A forged reply flips the bit that turns "ec":0 into "ec":1: a cipher that doesn't
            // authenticate would hand that on as a valid, wrong reply.
            val ec = text.indexOf("\"ec\":0") + 5
            if (forgeReplies && cmd != CMD_HS_OK && ec >= 5) ct[ec] = (ct[ec].toInt() xor 1).toByte()
            val frame = ByteBuffer.allocate(22 + ct.size).put("OG1".toByteArray()).put(1).putShort(cmd.toShort()).putInt(seq).put(nonce).put(ct)
            ws.send(frame.array().toByteString())
        }
    }

    private companion object {
        const val CMD_HELLO = 0x01
        const val CMD_HS_OK = 0x02
        const val CMD_RPC = 0x10
        const val CMD_RPC_OK = 0x11
        const val CMD_RPC_ERR = 0x12
        const val CMD_PUSH = 0x20
    }
}
