/*
 * pointAppHere and settle aim the app at a local gate and pump the main looper until a condition
 * holds. With the default condition, settle idles for the whole timeout and returns false. run
 * opens two screens and prints their visible texts.
 */
package io.ixvabex.shield.stub

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.R
import io.ixvabex.shield.activity.PayChannelActivity
import io.ixvabex.shield.activity.UserFreeTrialActivity
import io.ixvabex.shield.util.Requests
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Points the app's gate setting (the stored gate list) at this stand-in gate. */
fun StandInGate.pointAppHere() {
    MMKV.defaultMMKV().encode(Requests.KEY_GATES, JSONArray().put(JSONObject().put("wss", url)).toString())
}

/** Runs the main looper while background work finishes, until the condition holds or time is up. */
fun settle(timeoutMs: Long = 5_000, until: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (until()) return true
        Thread.sleep(20)
    }
    return until()
}

/**
 * The app's start here, with Robolectric standing in for the Android device: starts the stand-in
 * gate on 127.0.0.1, points the app at it, opens the pay channel screen as a purchase does and the
 * free-trial screen, lets their refreshes finish and prints what each screen shows.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val gate = StandInGate().start()
        gate.paySwitches.putAll(listOf("wxpay" to true, "alipay" to true, "usdt" to true))
        gate.trialHours = 12
        gate.pointAppHere()
        println("stand-in gate at ${gate.url}")

        val pay = Robolectric.buildActivity(
            PayChannelActivity::class.java,
            Intent().putExtra("PayType", "月卡").putExtra("PayPrice", "¥30").putExtra("isSuperVip", false).putExtra("itemIndex", 0),
        ).setup().get()
        val list: RecyclerView = pay.findViewById(R.id.recycler_pay_channel_list)
        settle { (list.adapter?.itemCount ?: 0) > 0 }
        settle(500)
        show("PayChannelActivity", pay.window.decorView)

        val trial = Robolectric.buildActivity(UserFreeTrialActivity::class.java).setup().get()
        settle(1_500)
        show("UserFreeTrialActivity", trial.window.decorView)
        gate.stop()
    }

    private fun show(screen: String, root: View) {
        println("== $screen")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) {
                val id = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "-"
                println("  $id: ${v.text}")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }
}
