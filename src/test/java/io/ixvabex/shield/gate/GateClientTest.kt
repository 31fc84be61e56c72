/*
 * Each test sets state on the gate fixture (pay switches, node table, forged replies, a
 * certificate pin), calls one GateClient entry point and checks the reply or whether a link comes
 * up. GateClient's link, listeners and token live on the type itself, so they persist between
 * calls within a test.
 */
package io.ixvabex.shield.gate

import com.tencent.mmkv.MMKV
import io.ixvabex.shield.GateTestBase
import io.ixvabex.shield.stub.StandInGate
import io.ixvabex.shield.stub.settle
import io.ixvabex.shield.util.Requests
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GateClientTest : GateTestBase() {

    @Test
    fun rpcComesBackWithTheGatesAnswerToWhatWasSent() {
        // The gate refuses pay.order with ec 2 unless the chosen channel's switch is true.
        gate.paySwitches["wxpay"] = true
        val reply = GateClient.invoke("pay.order") { put("item", 1); put("ch", "wxpay") }
        assertEquals(0, reply.getInt("ec"))
        assertEquals("季卡", reply.getJSONObject("d").getString("item"))
    }

    @Test
    fun nextRpcReconnectsAfterTheGateDropsTheLink() {
        GateClient.rpc("boot")
        gate.dropLinks()
        // settle polls until ws is null, so the reconnect below starts only after the client has
        // seen the close.
        assertTrue(settle { GateClient.ws == null })
        Thread.sleep(900) // the reconnect backoff after a lost link
        assertEquals(0, GateClient.rpc("boot").getInt("ec"))
        assertEquals(2, gate.linksOpened)
    }

    @Test
    fun pushReachesAddedListenersOnly() {
        val got = LinkedBlockingQueue<JSONObject>()
        val listener = object : GateClient.PushListener {
            override fun onPush(payload: JSONObject) {
                got.add(payload)
            }
        }
        GateClient.addPushListener(listener)
        // The gate pushes only over open links, so a call is made first to open one.
        GateClient.rpc("boot")
        gate.push(JSONObject().put("n", 1))
        assertEquals(1, got.poll(5, TimeUnit.SECONDS)?.getInt("n"))
        GateClient.removePushListener(listener)
        gate.push(JSONObject().put("n", 2))
        assertNull(got.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun fetchNodesHttpReturnsOnlyTheAskedCountrysNodes() {
        // Two of the three nodes are in JP. The gate filters on ct and keeps table order, so hosts
        // a and c come back.
        gate.nodes = listOf("JP" to "a", "US" to "b", "JP" to "c").map { JSONObject().put("ct", it.first).put("host", it.second) }
        assertTrue(GateClient.ensureConnected())
        val nodes = GateClient.fetchNodesHttp("JP").getJSONArray("nodes")
        assertEquals(listOf("a", "c"), (0 until nodes.length()).map { nodes.getJSONObject(it).getString("host") })
    }

    @Test
    fun replyThatDoesNotAuthenticateGivesNoReply() {
        GateClient.rpc("boot")
        gate.forgeReplies = true
        // The expected timeout message shows that a reply which fails to open is dropped, not
        // delivered with a wrong ec.
        val e = assertThrows(IllegalStateException::class.java) { GateClient.rpc("boot", JSONObject(), 500, false) }
        assertEquals("rpc timeout boot", e.message)
    }

    @Test
    fun pinnedGateConnectsOnlyWithItsPin() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val tlsGate = StandInGate().start(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        // Stores a one-gate list whose pin is the hex of the given bytes, two lowercase digits per
        // byte; for example, bytes 0x0a,0xff give 0aff.
        fun pin(pin: ByteArray) = MMKV.defaultMMKV().encode(
            Requests.KEY_GATES,
            JSONArray().put(JSONObject().put("wss", tlsGate.url).put("pin", pin.joinToString("") { "%02x".format(it) })).toString(),
        )
        // The matching pin is the SHA-256 of the certificate's encoded public key.
        pin(OgNative.sha256(cert.keyPair.public.encoded))
        assertTrue(GateClient.ensureConnected())
        resetClient()
        pin(ByteArray(32))
        assertFalse(GateClient.ensureConnected())
        tlsGate.stop()
    }
}
