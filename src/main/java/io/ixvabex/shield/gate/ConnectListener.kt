/*
 * Drives one WebSocket attempt to the Gate and reports its outcome through the shared
 * CountDownLatch. The latch is released when the handshake succeeds or when the socket is lost.
 * Each callback compares its socket with GateClient.ws under GateClient.lock, so events from a
 * replaced connection leave shared state alone. Success installs the session key and resets the
 * failure counters. Loss drops the connection, records a failure and clears DomainScanner's kept
 * endpoint, so the next attempt scans again.
 */
package io.ixvabex.shield.gate

import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Gate 握手：连上后发 hello（帧体为 clientPk），会话密钥 = SHA-256("OG-SK|" + clientPk + hello 的 nonce)；
 * Gate 用它封装的 CMD_HS_OK 能解开即握手完成。所有二进制帧交给 GateClient.handleBinary。
 */
internal class ConnectListener(private val latch: CountDownLatch) : WebSocketListener() {

    @Volatile
    private var pendingKey: ByteArray? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Without a client public key nothing is sent and pendingKey stays null, so no frame can
        // complete the handshake.
        val pk = GateClient.clientPk ?: return
        // A fresh 12-byte nonce per attempt gives every connection a different derived key, even
        // when clientPk stays the same.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        pendingKey = OgNative.sha256("OG-SK|".toByteArray(Charsets.UTF_8) + pk + nonce)
        webSocket.send(GateClient.pack(CMD_HELLO, 0, nonce, pk).toByteString())
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val data = bytes.toByteArray()
        val key = pendingKey
        // A frame completes the handshake only if all of these hold: a key exists, the latch has
        // not yet been released (so this happens once), the frame is at least 22 bytes, bytes 0–2
        // read OG1, byte 4 is 0, byte 5 is CMD_HS_OK, and bytes 10–21 as the nonce plus the rest
        // as ciphertext authenticate under the key. A frame of exactly 22 bytes passes the length
        // test but carries no 16-byte GCM tag, so open returns null.
        if (key != null && latch.count > 0 && data.size >= 22 && String(data, 0, 3, Charsets.UTF_8) == "OG1" &&
            data[4].toInt() == 0 && data[5].toInt() == GateClient.CMD_HS_OK &&
            OgNative.open(key, data.copyOfRange(10, 22), data.copyOfRange(22, data.size)) != null
        ) {
            synchronized(GateClient.lock) {
                // This return leaves onMessage entirely, so a stale socket's handshake frame
                // neither releases the latch nor reaches handleBinary.
                if (webSocket !== GateClient.ws) return
                GateClient.sessionKey = key
                GateClient.consecutiveFails = 0
                GateClient.lastRpcOkAt = System.currentTimeMillis()
                GateClient.noteConnectSuccess()
            }
            // Released outside the lock; by this point sessionKey and the counters are already set
            // for whoever waits.
            latch.countDown()
        }
        // Every frame, including the one that just completed the handshake, is also handed on
        // here.
        GateClient.handleBinary(data)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        lost(webSocket, "closing $code $reason")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        lost(webSocket, "closed $code $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        lost(webSocket, "failure ${t.javaClass.simpleName}: ${t.message}")
    }

    /**
     * onClosing, onClosed and onFailure all end here. Only the socket that is still GateClient.ws
     * counts, and the latch is released with no key installed by this attempt.
     */
    private fun lost(webSocket: WebSocket, why: String) {
        synchronized(GateClient.lock) {
            if (webSocket !== GateClient.ws) return
            GateClient.dropConnectionLocked("lost: $why")
            latch.countDown()
            GateClient.noteConnectFailure()
            DomainScanner.forget()
        }
    }

    private companion object {
        const val CMD_HELLO = 0x01
    }
}
