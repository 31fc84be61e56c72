/*
 * Client side of the Gate RPC. The top-level fetch functions go through gateData, which returns
 * the reply's d object or throws on a nonzero ec. The screen-facing calls in Requests run the RPC
 * on Dispatchers.IO inside the owner's lifecycleScope and pass cb a JSON string. An exception
 * becomes a reply of the same shape: ec/em for pay and code/msg for trial. Requests also holds the
 * boot config under bootLock and saves the Gate list, login flag and token to MMKV for
 * DomainScanner and GateClient.
 */
package io.ixvabex.shield.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 调 Gate 的 op，返回回包的 "d"；ec 非 0 时以 Gate 的 em 抛出 */
internal fun gateData(op: String, p: JSONObject = JSONObject()): JSONObject {
    val reply = GateClient.rpc(op, p)
    // A missing ec reads as -1, so a reply without ec fails as well. The message is em when
    // present, otherwise something like "ec 3".
    if (reply.optInt("ec", -1) != 0) throw IllegalStateException(reply.optString("em", "ec ${reply.optInt("ec", -1)}"))
    // A successful reply with no d yields an empty object, never null.
    return reply.optJSONObject("d") ?: JSONObject()
}

fun fetchPaySwitches(): JSONObject = gateData("pay.switches")

fun fetchProfile(force: Boolean): JSONObject = gateData("profile", JSONObject().put("force", force))

fun fetchUpdateData(): JSONObject = gateData("update")

object Requests {
    /** Gate 列表（DomainScanner 的候选），也是把 App 指向某个 Gate 的设置 */
    internal const val KEY_GATES = "gate_list"
    internal const val AUTH_FAIL = "auth fail"

    // Guards reads of bootCache and its first write. The volatile field lets refreshPaySwitches
    // run its null check without the lock.
    val bootLock = Any()

    /** Gate boot 下发的配置：{"cfg":{"pay":{...}}} */
    @Volatile
    var bootCache: JSONObject? = null

    /** cfg.pay 中开启的支付通道，按 Gate 下发的顺序 */
    fun enabledPayCodes(): List<String> {
        // A missing boot, cfg or pay object all yield an empty list.
        val pay = synchronized(bootLock) { bootCache?.optJSONObject("cfg")?.optJSONObject("pay") } ?: return emptyList()
        // A channel is kept only when optBoolean reads it as true, and keys follow the parsed
        // object's order. For example, {"usdt":true,"alipay":false,"wxpay":true} gives [usdt,
        // wxpay].
        return pay.keys().asSequence().filter { pay.optBoolean(it) }.toList()
    }

    /** 没有 boot 配置时先拉取，再刷新支付开关；done 在主线程运行 */
    fun refreshPaySwitches(owner: LifecycleOwner, done: Runnable) {
        owner.lifecycleScope.launch {
            // The null check is repeated under the lock, so when two refreshes race, the first
            // boot stored is the one kept.
            if (bootCache == null) {
                try {
                    val boot = withContext(Dispatchers.IO) { gateData("boot") }
                    synchronized(bootLock) { if (bootCache == null) bootCache = boot }
                } catch (e: Exception) {
                    OgLog.w("boot: ${e.message}")
                }
            }
            // Fully qualified so that it calls the top-level one-argument refreshPaySwitches, not
            // this member again.
            io.ixvabex.shield.util.refreshPaySwitches(done)
        }
    }

    // itemIndex and type go to the Gate as item and ch, and cb receives the string form of
    // invoke's result.
    fun payOrder(owner: LifecycleOwner, itemIndex: Int, type: String, cb: PostCallback) =
        call(owner, cb, ::payFail) { GateClient.invoke("pay.order") { put("item", itemIndex); put("ch", type) }.toString() }

    fun getOrderResult(owner: LifecycleOwner, orderNumber: String?, cb: PostCallback) =
        call(owner, cb, ::payFail) { GateClient.invoke("pay.result") { put("order_number", orderNumber) }.toString() }

    fun freeTrialInfo(owner: LifecycleOwner, cb: PostCallback) = call(owner, cb, ::trialFail) { trial("trial.info") }

    fun freeTrial(owner: LifecycleOwner, cb: PostCallback) = call(owner, cb, ::trialFail) { trial("trial.claim") }

    /** 领会员的回包：code 1000 为成功，msg 和 d 照 Gate 的 em 和 d */
    private fun trial(op: String): String {
        val reply = GateClient.rpc(op)
        val ec = reply.optInt("ec", -1)
        return JSONObject().put("code", if (ec == 0) 1000 else ec).put("msg", reply.optString("em"))
            .put("d", reply.optJSONObject("d")).toString()
    }

    // Failure replies mirror the success shapes, so cb parses one format either way. Trial
    // failures always carry code 500.
    private fun payFail(msg: String) = JSONObject().put("ec", -1).put("em", msg)

    private fun trialFail(msg: String) = JSONObject().put("code", 500).put("msg", msg)

    /** work 在 IO 线程，结果（失败时同样形状的报错）在主线程交给 cb */
    private fun call(owner: LifecycleOwner, cb: PostCallback, fail: (String) -> JSONObject, work: () -> String) {
        // Runs in the owner's lifecycleScope, so if the owner is destroyed first the coroutine is
        // cancelled and cb is not called.
        owner.lifecycleScope.launch {
            val res = try {
                withContext(Dispatchers.IO) { work() }
            } catch (e: Exception) {
                // With no exception message, the class name is used, so a bare
                // NullPointerException yields "NullPointerException".
                fail(e.message ?: e.javaClass.simpleName).toString()
            }
            cb.onPostComplete(res)
        }
    }

    /** 回包带 Gate 列表时保存下来 */
    fun persistOfficialExtras(response: JSONObject) {
        val gates = response.optJSONArray("gates") ?: return
        // An empty array is ignored, so a reply carrying "gates": [] keeps the list saved earlier.
        if (gates.length() > 0) MMKV.defaultMMKV().encode(KEY_GATES, gates.toString())
    }

    // The login flag is always written. The token is replaced only when it is non-empty, so a
    // reply without one keeps the old token in both MMKV and GateClient.
    fun applyAuth(response: JSONObject, logged: Boolean) {
        Utils.loginStatus = logged
        val token = response.optString("token")
        if (token.isNotEmpty()) {
            MMKV.defaultMMKV().encode(Utils.KEY_TOKEN, token)
            GateClient.token = token
        }
    }

    /** 旧版字段名：is_login、user_token */
    fun enrichAuthLegacy(response: JSONObject) {
        // Both values are read back from MMKV, so they reflect any earlier applyAuth.
        response.put("is_login", Utils.loginStatus).put("user_token", Utils.getToken())
    }

    // An exact, case-sensitive comparison with AUTH_FAIL.
    fun isAuthFailure(msg: String): Boolean = msg == AUTH_FAIL
}
