/*
 * Each test runs a refresh function inside runBlocking against the gate fixture and checks both
 * the callback's answers and what Requests or Utils keep afterwards. Two tests then stop the gate
 * and reset the client to check the offline answer.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.GateTestBase
import io.ixvabex.shield.gate.GateClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RefreshesTest : GateTestBase() {

    @Test
    fun paySwitchRefreshMergesTheGatesSwitchesAndRunsDoneOnceEvenOffline() {
        // The cached boot has wxpay on, and the gate turns it off and adds usdt and alipay, so the
        // merged list is usdt, alipay in the gate's order.
        Requests.bootCache = JSONObject("""{"cfg":{"pay":{"wxpay":true}}}""")
        gate.paySwitches.putAll(listOf("usdt" to true, "wxpay" to false, "alipay" to true))
        var done = 0
        runBlocking { refreshPaySwitches { done++ } }
        assertEquals(1, done)
        assertEquals(listOf("usdt", "alipay"), Requests.enabledPayCodes())

        gate.stop()
        resetClient()
        // Offline, done still runs once more, and the switches merged by the first run are kept.
        runBlocking { refreshPaySwitches { done++ } }
        assertEquals(2, done)
        assertEquals(listOf("usdt", "alipay"), Requests.enabledPayCodes())
    }

    @Test
    fun profileRefreshKeepsASignedInLoginAndFlagsARefusedToken() {
        val token = gate.signIn(Utils.getDeviceID())
        val answers = mutableListOf<JSONObject>()
        runBlocking { refreshProfile({ answers += JSONObject(it) }, true) }
        assertEquals(1000, answers[0].getInt("code"))
        assertTrue(Utils.loginStatus)
        assertEquals(token, Utils.getToken())

        // A token the gate doesn't know makes profile fail with 401, which is reported here as
        // code 500 with auth_fail set.
        GateClient.token = "forged"
        runBlocking { refreshProfile({ answers += JSONObject(it) }, true) }
        assertEquals(500, answers[1].getInt("code"))
        assertTrue(answers[1].getBoolean("auth_fail"))
    }

    @Test
    fun updateCheckReportsOnlyANewerVersionAndMinusOneOffline() {
        // The assertions need the app's own version to rank above 3.8 and below 3.10, so 3.10 must
        // compare as a number, not as text.
        gate.update = JSONObject().put("ver", "3.10").put("url", "https://dl.example/shield.apk")
        val answers = mutableListOf<String>()
        runBlocking { updateData { answers += it } }
        val newer = JSONObject(answers[0])
        assertTrue(newer.getBoolean("message"))
        assertEquals("https://dl.example/shield.apk", newer.getJSONObject("data").getString("download_link"))

        gate.update.put("ver", "3.8")
        runBlocking { updateData { answers += it } }
        assertFalse(JSONObject(answers[1]).getBoolean("message"))

        gate.stop()
        resetClient()
        runBlocking { updateData { answers += it } }
        assertEquals("-1", answers[2])
    }
}
