/*
 * Robolectric base for Gate tests. Before each test it clears the GateClient and Requests state,
 * starts a new gate and directs the app to it. After each test it clears the client again and
 * stops the gate. resetClient holds GateClient.lock, so no listener callback can interleave with
 * the reset.
 */
package io.ixvabex.shield

import io.ixvabex.shield.gate.DomainScanner
import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.stub.StandInGate
import io.ixvabex.shield.stub.pointAppHere
import io.ixvabex.shield.util.Requests
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test gets a fresh stand-in gate that the app points at, and a gate client with no link. */
@RunWith(RobolectricTestRunner::class)
abstract class GateTestBase {
    lateinit var gate: StandInGate

    @Before
    fun startGate() {
        // Reset runs before the gate starts, so state left by an earlier test cannot reach the new
        // gate.
        resetClient()
        // Cleared so that the next refreshPaySwitches fetches boot from this test's gate.
        Requests.bootCache = null
        gate = StandInGate().start()
        gate.pointAppHere()
    }

    @After
    fun stopGate() {
        resetClient()
        gate.stop()
    }

    /** Forgets the link, session, endpoint, token and reconnect backoff, as a fresh process has none. */
    fun resetClient() {
        synchronized(GateClient.lock) {
            // The socket is cancelled before ws is nulled. By the time its listener callbacks get
            // the lock, ws no longer matches, so they change nothing.
            GateClient.ws?.cancel()
            GateClient.ws = null
            GateClient.sessionKey = null
            GateClient.connectingLatch = null
            GateClient.consecutiveFails = 0
            GateClient.lastRpcOkAt = 0
            // Releases any caller still waiting on an RPC from the previous link.
            GateClient.failAllWaitersLocked()
            GateClient.noteConnectSuccess()
        }
        GateClient.token = null
        DomainScanner.forget()
    }
}
