package io.ixvabex.shield.gate

import com.tencent.mmkv.MMKV
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.Requests
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.json.JSONArray

/**
 * 从保存的 Gate 列表里按顺序找第一个能连上的 Gate。
 */
object DomainScanner {

    class Endpoint(val wss: String, val pinSha256: ByteArray?, val weight: Int) {
        /** ws:// 不走 TLS */
        val plaintext: Boolean get() = wss.startsWith("ws://")
    }

    private const val CONNECT_TIMEOUT_MS = 1_500

    @Volatile
    private var kept: Endpoint? = null

    fun current(): Endpoint? = kept

    /** 连接失败的 Endpoint 不再沿用，下次连接重新扫描 */
    fun forget() {
        kept = null
    }

    fun scanBlocking(): Endpoint? {
        // Blocks the caller for about 1.5 s for each host that does not answer, plus any name
        // lookup. For example, three dead hosts before a live one cost at least 4.5 s.
        val found = candidates().firstOrNull { answers(it) }
        kept = found
        return found
    }

    /** Requests.persistOfficialExtras 保存的列表：[{"wss": ..., "pin": SPKI SHA-256 的 hex（可无）}] */
    private fun candidates(): List<Endpoint> {
        val list = try {
            // A missing key falls back to an empty array. Malformed JSON is logged and yields no
            // candidates.
            JSONArray(MMKV.defaultMMKV().decodeString(Requests.KEY_GATES) ?: "[]")
        } catch (e: Exception) {
            OgLog.w("gate list: ${e.message}")
            return emptyList()
        }
        return (0 until list.length()).mapNotNull { i ->
            val o = list.optJSONObject(i) ?: return@mapNotNull null
            // A pin counts only when it has exactly 64 characters. Each pair of hex digits becomes
            // one byte, giving 32 bytes; for example, "ff" parses to 255, and toByte wraps that to
            // -1. Any other length, including an absent pin, leaves pinSha256 null.
            val pin = o.optString("pin").takeIf { it.length == 64 }?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
            Endpoint(o.optString("wss"), pin, 1)
        }
    }

    private fun answers(ep: Endpoint): Boolean = try {
        val u = URI(ep.wss)
        val port = if (u.port > 0) u.port else if (ep.plaintext) 80 else 443
        // The socket is closed at once by use; only the success of the TCP connect matters, and no
        // TLS or pin check happens here.
        Socket().use { it.connect(InetSocketAddress(u.host, port), CONNECT_TIMEOUT_MS) }
        true
    } catch (e: Exception) {
        OgLog.w("scan ${ep.wss}: ${e.message}")
        false
    }
}
